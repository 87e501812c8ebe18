/*
 * Declares cached writes and reads in string and char forms, plus hooks that mark a length of
 * input or output as erroneous and undo the output marks.
 */
package org.torneren;

public interface Cacher {

	public void cachedWrite(String s) throws Exception;
	
	public void cachedWrite(char c) throws Exception;
	
	public String getCachedWrite();
	
	public char cachedRead(int length) throws Exception;
	
	public String cachedRead(int offset, int length) throws Exception;
	
	public String getCachedRead(int length);
	
	public void markErrorOutput(int length, String error);
	
	public void markErrorInput(int length);
	
	public void removeErrorOutput();
		
}
