package org.torneren.webservice;

import org.torneren.Cacher;
import org.torneren.FSM;
import org.torneren.Regex;

/**
 * Runs a TransformMap's chain of transcoders over a text.
 */
public class WebServices {

	public static String transformString(Cacher cacher, String s, TransformMap tm) {
		for (FSM fsm : tm.fsms)
			s = fsm.transform(s, tm.optionUnknown, tm.optionFlagged);
		return s;
	}

	/**
	 * Transcodes only the parts of s that regex matches and copies the rest as it is.
	 */
	public static String transformString(Cacher cacher, String s, TransformMap tm, String regex) {
		StringBuilder sb = new StringBuilder();
		Regex re = new Regex(s, regex);
		int last = 0;
		while (re.find()) {
			sb.append(s.substring(last, re.getOffset(0)));
			sb.append(transformString(cacher, re.getGroup(0), tm));
			last = re.getOffset(0)+re.getGroup(0).length();
		}
		sb.append(s.substring(last));
		return sb.toString();
	}
}
