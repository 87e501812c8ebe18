/*
 * Compiles a pattern written as delimiter, body, delimiter, then flags, and binds it to the text.
 */
package org.torneren;

import java.util.regex.Pattern;

public class PerlRegex extends Regex 
{
	public PerlRegex (String text, String pattern) throws Exception
	{	
		int flgs = 0;
		
		pattern = pattern.trim();
		
		if (pattern == null || pattern.length() < 2)
			throw new Exception ("Pattern must be at least two character long");
		
		char delim = pattern.charAt(0);
		int len = pattern.length();
		
		int last;
		// The search runs from the end, so the delimiter may also appear inside the body: "/a/b/"
		// gives body "a/b".
		for (last = len - 1; last >= 1; last--) {
			if (pattern.charAt(last) == delim)
				break;
		}
		
		String flags = "";
		
		if (last == 0)
			throw new Exception (String.format("Missing end %c", delim));
			
		// "/ab/im" has its last delimiter at index 3, so flags are "im" and the body is "ab".
		if (last != len - 1)
			flags = pattern.substring(last + 1);
		
		if (flags != null) {
			len = flags.length();
			
			for (int i = 0; i < len; i++) {
				char ch = flags.charAt(i);
				switch (ch) {
					case 's': flgs |= Pattern.DOTALL; break;
					case 'i': flgs |= Pattern.CASE_INSENSITIVE; break;
					case 'm': flgs |= Pattern.MULTILINE; break;
					default: throw new Exception (String.format("Illegal modifier: %c", ch));
				}
			}
		}
		
		p = Pattern.compile(pattern.substring(1, last), flgs);
		m = p.matcher(text);
	}
}
