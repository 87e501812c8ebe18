package org.torneren;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.NodeList;

/**
 * A transcoder loaded from one file: its entries (FSMEntry), each with the context probes
 * (MatchItem) that must hold around it. The text is read from left to right; at each position the
 * longest edge whose probes hold wins, the first one in the file among edges of equal length, and
 * that entry's target is written.
 *
 * The file:
 * <pre>
 * &lt;fsm&gt;
 *   &lt;entry id="1" edge="k" target="..." class="consonant"&gt;
 *     &lt;context dir="after" x="y"&gt;vowel&lt;/context&gt;
 *   &lt;/entry&gt;
 * &lt;/fsm&gt;
 * </pre>
 * A probe names a class, the edges of the entries of that class; dir="after" looks right after the
 * edge and dir="before" right before it. With x="y" the probe holds where a member of the class
 * stands there, with x="n" where none does; "eol" added makes it hold at the end (or start) of the
 * text as well. A probe looks at the one member next to the edge, whatever its card.
 */
public class FSM {
	/** What becomes of a character that no entry matches. */
	public enum OptionsUnknown {
		/** the default: written flagged, between FLAG_START and FLAG_END */
		FLAG,
		/** copied as it is */
		ASIS
	}

	/** What becomes of text that an earlier stage flagged: it is never transcoded again. */
	public enum OptionsFlagged {
		/** the default: copied with its delimiters */
		ASIS,
		/** copied without its delimiters */
		ASIS_NO_DELIMS
	}

	public static final String FLAG_START = "\u00AB";
	public static final String FLAG_END = "\u00BB";

	private Hashtable<Character,ArrayList<FSMEntry>> charOptions;

	public FSM(InputStream is) throws Exception {
		XML doc = new XML(is);
		is.close();
		NodeList nl = doc.getRelativeNodeList("entry");
		FSMEntry[] entries = new FSMEntry[nl.getLength()];
		for (int i = 0; i < entries.length; i++) {
			doc.pushNode(nl.item(i));
			NodeList probes = doc.getRelativeNodeList("context");
			MatchItem[] context = new MatchItem[probes.getLength()];
			for (int j = 0; j < context.length; j++) {
				doc.pushNode(probes.item(j));
				context[j] = new MatchItem(doc);
				doc.popNode();
			}
			entries[i] = new FSMEntry(doc.getAttribute("id"), doc.getOptionalAttribute("edge", null),
					doc.getOptionalAttribute("map", null), doc.getOptionalAttribute("ligature", null), null, context,
					doc.getOptionalAttribute("target", null), doc.getOptionalAttribute("class", null),
					false, false, doc.getOptionalAttribute("key", null), doc.getOptionalAttribute("comment", null), false);
			if (entries[i].edge != null)
				entries[i].convertEdge();
			entries[i].convertTarget();
			doc.popNode();
		}
		FSMEntry.resolveKeys(entries);
		SymbolTable symtab = new SymbolTable();
		for (FSMEntry fe : entries) {
			for (String edge : edgesOf(fe))
				symtab.add(fe.klass, edge);
		}
		for (FSMEntry fe : entries) {
			for (MatchItem mi : fe.context)
				mi.resolveclassCollection(symtab);
		}
		charOptions = FSMEntry.getCharOptions(entries);
	}

	/**
	 * The files of the chain from source to target in dir: one where a side is slp1, otherwise
	 * source to slp1, then slp1 to target. For example deva to roman gives deva_slp1.xml and
	 * slp1_roman.xml.
	 */
	public static String[] createFileNames(String dir, String source, String target) {
		String format = dir.endsWith("/") ? "%s%s_%s.xml" : "%s/%s_%s.xml";
		if (source.equals("slp1") || target.equals("slp1"))
			return new String[] { String.format(format, dir, source, target) };
		return new String[] { String.format(format, dir, source, "slp1"), String.format(format, dir, "slp1", target) };
	}

	private static ArrayList<String> edgesOf(FSMEntry fe) {
		if (fe.edges != null)
			return fe.edges;
		ArrayList<String> edges = new ArrayList<String>();
		edges.add(fe.edge);
		return edges;
	}

	private static boolean contextHolds(FSMEntry fe, String s, int start, int end) {
		for (MatchItem mi : fe.context) {
			boolean found = mi.leftToRight ? mi.matchRight(s, end) != null : mi.matchLeft(s, start) != null;
			boolean atEnd = mi.leftToRight ? end == s.length() : start == 0;
			if (found != mi.exists && !(atEnd && mi.eolOverride))
				return false;
		}
		return true;
	}

	public String transform(String s, OptionsUnknown optionUnknown, OptionsFlagged optionFlagged) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int flagEnd = s.startsWith(FLAG_START, i) ? s.indexOf(FLAG_END, i) : -1;
			if (flagEnd != -1) {
				if (optionFlagged == OptionsFlagged.ASIS_NO_DELIMS)
					sb.append(s.substring(i+FLAG_START.length(), flagEnd));
				else
					sb.append(s.substring(i, flagEnd+FLAG_END.length()));
				i = flagEnd+FLAG_END.length();
				continue;
			}
			FSMEntry best = null;
			int bestLength = 0;
			ArrayList<FSMEntry> options = charOptions.get(s.charAt(i));
			if (options != null) {
				for (FSMEntry fe : options) {
					for (String edge : edgesOf(fe)) {
						if (edge.length() > bestLength && s.startsWith(edge, i) && contextHolds(fe, s, i, i+edge.length())) {
							best = fe;
							bestLength = edge.length();
						}
					}
				}
			}
			if (best != null) {
				sb.append(best.target);
				i += bestLength;
			} else {
				if (optionUnknown == OptionsUnknown.ASIS)
					sb.append(s.charAt(i));
				else
					sb.append(FLAG_START).append(s.charAt(i)).append(FLAG_END);
				i++;
			}
		}
		return sb.toString();
	}
}
