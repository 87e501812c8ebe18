/*
 * Accepts any group and copies its contents unchanged, from just after the startup text through
 * the closing brace, to the cacher. It returns the index past that closing brace.
 */
package org.torneren;

import java.io.BufferedWriter;

public class PassThroughParser extends Parser
{
	BufferedWriter out;
	
	public PassThroughParser()
	{
	}
	
	public boolean canHandle (Cacher cacher, RTF2 rtf, int n)
	{
		return true;
	}
	
	public int parse (Cacher cacher, RTF2 rtf, int start, ParseState ps) throws Exception
	{
		
		String s = rtf.getRTF();
		
		int	n		= startup (rtf, start, "PassThroughParser");
		
		int end = skipGroup (s, n);
		
		if (cacher != null)
			cacher.cachedWrite (s.substring(n, end));
		
		return end;
	}
	
	
	/**
	 * n must point just inside a group. Nested unescaped braces recurse. For s "{a{b}c}" with n 1,
	 * the inner call returns 5 and the loop stops at 6, giving 7. Unbalanced input runs off the
	 * end and throws StringIndexOutOfBoundsException.
	 */
	public static int skipGroup (String s, int n) throws Exception
	{
		
		for(;;)
		{
			if (eq(s, n, '}')) {
				break;
			} else if (eq(s, n, '{')) {
				n = skipGroup (s, n+1);
			} else {
				n++;
			}
		}
			
		return n + 1;
	}

	private static boolean eq (String s, int n, char ch)
	{
		boolean rc = false;
		
		if (s.charAt(n) == ch) {
			// A brace counts unless a backslash precedes it, except when that backslash is itself
			// preceded by another backslash.
			rc = (s.charAt(n-1) != '\\' || (s.charAt(n-2) == '\\'));
		}
		
		return rc;
	}

	public void handleToken (Token t, ParseState ps, StringBuffer accumulateBuffer) throws Exception
	{}
	public void handleToken (Token t, ParseState ps) throws Exception {}
}
