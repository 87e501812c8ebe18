/*
 * Static helpers that convert text between encodings. Decimal entities become roman characters,
 * and roman characters become entities, through the Constants tables. Transliteration goes through
 * TransformMap definitions loaded from transcoderDirectory. On failure the message is printed and
 * an empty string or null is returned.
 */
package org.torneren.huet;

import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.ResourceInputStreamImpPath;
import org.torneren.TextFormatter;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

public class Utils {
	/**
	 * Passed to every TransformMap built here, so whatever it holds is shared by all calls.
	 */
	static Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
	public static String transcoderDirectory = null;
	public static String templateDirectory = ".";
	
	public static String convertToRoman(String s) {
		try {
			return TextFormatter.decimalEntityToChar(s, Constants.entityToRoman);

		} catch (Exception ex) {
			System.out.format("In convertToRoman: %s\n", ex.getMessage());
			return "";
		}
	}

	/**
	 * Characters with no table entry are copied unchanged. An entry of "?" is still appended, but
	 * the character is also reported.
	 */
	public static String convertToEntity(String s) {
		StringBuilder sb = new StringBuilder();

		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);
			String entity = Constants.romanToEntity.get(ch);
			if (entity != null) {
				if (entity.equals("?")) {
					System.out.format("No mapping for %c\n", ch);
				}
				sb.append(entity);
			} else
				sb.append(ch);
		}
		return sb.toString();
	}

	public static String convertToDevanagari(String s) {

		try {
			TransformMap tm = new TransformMap("*:slp1->deva",
					new ResourceInputStreamImpPath(transcoderDirectory), fsmh);
			return WebServices.transformString(null, s, tm);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			return null;
		}
	}

	public static String convertWithPassThrough (String s, String source,
			String target) {
		try {
			if (s == null) {
				s = null;
			}

			// Source slp1 and target deva give "*:slp1->deva", the same form convertToDevanagari
			// uses.
			String map = String.format("*:%s->%s", source, target);
			TransformMap tm = new TransformMap(map, new ResourceInputStreamImpPath(transcoderDirectory), fsmh);
			tm.setOptionFlagged(FSM.OptionsFlagged.ASIS_NO_DELIMS);
			tm.setOptionUnknown(FSM.OptionsUnknown.ASIS);
			return WebServices.transformString(null, s,tm);
		}
		catch (Exception ex) {
			System.out.println (ex.getMessage ());
		}
		return null;
	}
}
