/*
 * Base for parsers of brace-delimited groups. A caller picks a parser with canHandle, then calls
 * parse at the group's opening brace; parse returns the index after the text it consumed.
 */
package org.torneren;

public abstract class Parser 
{	
	/**
	 * Requires the character at n to be '{'. It writes the text from the brace up to the index
	 * rtf.writeEOLs returns, then hands that index back as the new parse position.
	 */
	int startup (RTF2 rtf, int n, String className) throws Exception
	{
		String s = rtf.getRTF();
		if (s.charAt(n) != '{')
			throw new Exception (className + " expecting a '{'");
		
		int start = n;
		n = rtf.writeEOLs(start + 1);
		
		rtf.write(s.substring(start, n));

		return n;
	}
	abstract boolean canHandle (Cacher cacher, RTF2 rtf, int n) throws Exception;
	abstract int parse (Cacher cacher, RTF2 rtf, int n, ParseState ps) throws Exception;
	abstract void handleToken (Token t, ParseState ps, StringBuffer accumulateBuffer) throws Exception;
	abstract void handleToken (Token t, ParseState ps) throws Exception;
}
