package org.torneren;

import java.util.Hashtable;

/**
 * Converts between characters and HTML numeric character entities.
 */
public class TextFormatter {
	private static Regex reEntity = new Regex("", "&#(?:x([0-9a-fA-F]+)|([0-9]+));?");

	/**
	 * Writes every character outside printable ASCII, and the HTML special characters, as a
	 * decimal entity, e.g. "a'ā" gives "a&#39;&#257;".
	 */
	public static String charToEntity(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch > 126 || "&<>'\"".indexOf(ch) != -1)
				sb.append(String.format("&#%d;", (int)ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Replaces decimal (&amp;#257;) and hexadecimal (&amp;#x101;) entities by their characters.
	 */
	public static String entityToChar(String s) {
		return decimalEntityToChar(s, new Hashtable<String,Character>());
	}

	/**
	 * Replaces each entity by its character in table, looked up as written with and without its
	 * closing semicolon, and any other entity by the character of its number.
	 */
	public static synchronized String decimalEntityToChar(String s, Hashtable<String,Character> table) {
		StringBuilder sb = new StringBuilder();
		int last = 0;
		reEntity.reset(s);
		while (reEntity.find()) {
			String entity = reEntity.getGroup(0);
			Character ch = table.get(entity);
			if (ch == null)
				ch = table.get(entity.endsWith(";") ? entity.substring(0, entity.length()-1) : entity + ";");
			if (ch == null)
				ch = (char)(reEntity.getGroup(1) != null ? Integer.parseInt(reEntity.getGroup(1), 16) : Integer.parseInt(reEntity.getGroup(2)));
			sb.append(s.substring(last, reEntity.getOffset(0)));
			sb.append(ch);
			last = reEntity.getOffset(0)+entity.length();
		}
		sb.append(s.substring(last));
		return sb.toString();
	}
}
