/*
 * Reads one solution XML file with SAX and rewrites it as a new XML string that getXML returns.
 * startElement records the solution's attributes and opens a Pada for each pada element.
 * characters gathers text per dotted path, and endElement stores the trimmed text into the current
 * Pada or the state. At endDocument, setSelected marks padas whose number is in the
 * comma-separated state. serialize then writes one solution element carrying the display encoding,
 * inflection format and version given to the constructor. Morphids are rewritten through
 * convertMorphid, and the other text fields are escaped.
 */
package org.torneren.huet;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Version1Fixup extends DefaultHandler implements SAXParserHandler, Serializable {
	/**
	 * Transient fields serve only the parse and are left out of Java serialization.
	 */
	transient Locator locator;
	transient ArrayList<String> pathStack = new ArrayList<String>();
	transient Hashtable <String, StringBuilder> buffers = new Hashtable <String, StringBuilder> ();

	/**
	 * Reorders person, number and voice codes so voice comes first, e.g. "2dm" becomes "m2d". All
	 * 27 codes the morphid pattern can capture are present.
	 */
	static Hashtable<String,String> verbMap = new Hashtable <String,String> ();
	/**
	 * Matched as whole strings, brackets and spaces included; a morphid equal to any of them
	 * becomes "i".
	 */
	static ArrayList <String> indeclinables = new ArrayList <String> ();
	/**
	 * While true, serialize writes "-1" in place of the parsed solutionSH.
	 */
	static boolean ignoreHuet = true;
	Regex reMorphid = new Regex ("", "^([123][sdp][amp])\\s+([a-z]{3})(?:([\\[\\]a-z0-9]+))?");

	Solution solution;
	String state;
	ArrayList <String> stateNumbers = new ArrayList <String> ();
	Pada currentPada;
	ArrayList <Pada> padas = new ArrayList <Pada> ();
	/**
	 * Allows leading spaces and a '*', captures the digits as the number, skips an optional dot
	 * and takes the rest: "*3. rama" gives "3" and "rama".
	 */
	Regex reHeadword = new Regex ("", "^\\s*\\*?(\\d+)\\.?\\s*(.*)$");
	StringBuilder xml = new StringBuilder ();
	String displayEncoding;
	String inflectionFormat;
	String version;
	
	static {
		verbMap.put ("1sa", "a1s");
		verbMap.put ("1sm", "m1s");
		verbMap.put ("1sp", "p1s");

		verbMap.put ("1da", "a1d");
		verbMap.put ("1dm", "m1d");
		verbMap.put ("1dp", "p1d");

		verbMap.put ("1pa", "a1p");
		verbMap.put ("1pm", "m1p");
		verbMap.put ("1pp", "p1p");

		verbMap.put ("2sa", "a2s");
		verbMap.put ("2sm", "m2s");
		verbMap.put ("2sp", "p2s");

		verbMap.put ("2da", "a2d");
		verbMap.put ("2dm", "m2d");
		verbMap.put ("2dp", "p2d");

		verbMap.put ("2pa", "a2p");
		verbMap.put ("2pm", "m2p");
		verbMap.put ("2pp", "p2p");

		verbMap.put ("3sa", "a3s");
		verbMap.put ("3sm", "m3s");
		verbMap.put ("3sp", "p3s");

		verbMap.put ("3da", "a3d");
		verbMap.put ("3dm", "m3d");
		verbMap.put ("3dp", "p3d");

		verbMap.put ("3pa", "a3p");
		verbMap.put ("3pm", "m3p");
		verbMap.put ("3pp", "p3p");
		
		indeclinables.add ("[ ind. ]");
		indeclinables.add ("[ interj. ]");
		indeclinables.add ("[ prep. ]");
		indeclinables.add ("[ conj. ]");
		indeclinables.add ("[ part. ]");
		indeclinables.add ("[ abs. ]");
		indeclinables.add ("[ ca. abs. ]");
		indeclinables.add ("[ adv. ]");
		indeclinables.add ("[ inf. ]");
		indeclinables.add ("[ ca. inf. ]");
	}
	
	/**
	 * Within this class this name shadows the package's Solution; it holds the attributes of the
	 * solution element.
	 */
	class Solution {
		String sentenceNo;
		String solutionSH;
		String siftSolutions;
		String status = "done";
		String versionSH = "1.0";
		String versionSL = "2.0";
		String versionUH = "1.0";
	}
	
	class Pada {
		boolean selected;
		String padanum;
		String headword;
		String stem;
		String morphids;
		String lexids;
		String root;
		String comment;
		/**
		 * When the pattern fails, padanum becomes "?", which setSelected skips, and the whole text
		 * is kept as the headword.
		 */
		void setHeadword (String s) {
			reHeadword.reset (s);
			if (reHeadword.find ()) {
				padanum = reHeadword.getGroup (1);
				headword = reHeadword.getGroup(2);
			}
			else {
				padanum = "?";
				headword = s;
			}
		}
		
		/**
		 * "3sa pre" gives "pre a3s". "3sa pre[1]" puts "[1]" straight after the tense: "pre[1]
		 * a3s". "3sa preca" puts the rest in front: "ca pre a3s". The pattern is anchored only at
		 * the start, so in "3sa pre foo" the " foo" is dropped. A morphid the pattern rejects is
		 * returned unchanged.
		 */
		private String convertMorphid (String morphid) {
			if (indeclinables.contains (morphid)) {
				return "i";
			}
			try {
				StringBuilder sb = new StringBuilder ();
				Regex reMorphid = new Regex ("", "^([123][sdp][amp])\\s+([a-z]{3})(?:([\\[\\]a-z0-9]+))?");
				reMorphid.reset (morphid);
				if (! reMorphid.find ()) {
					return morphid;
				}

				String pnv = reMorphid.getGroup (1);
				String tense = reMorphid.getGroup(2);
				String klass = "";
				String conj = "";
				// The optional third group is null when nothing follows the three-letter tense.
				if (reMorphid.getGroupCount () >= 3) {
					String rest = reMorphid.getGroup (3);
					if (rest != null) {
						if (rest.charAt (0) == '[') {
							klass = rest;
						}
						else {
							conj = rest;
						}
					}
				}
				sb.append (conj);
				if (conj.length () > 0) {
					sb.append (" ");
				}
				sb.append (tense);
				
				sb.append (klass);
				sb.append (" ");
				sb.append (verbMap.get (pnv));
				return sb.toString ();
			}
			catch (Exception ex) {
				System.out.println (ex.getMessage ());
			}

			return morphid;
		}
		
		// the fields were decoded by the parser and are escaped again when written
		String escapeXml (String s) {
			// Replaces & first so the entities added after it are not escaped twice: "a<b & c"
			// becomes "a&lt;b &amp; c".
			return s == null ? null : s.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
		}

		String toXML () {
			StringBuilder sb = new StringBuilder ();
			sb.append ("\t<pada");
			// The attribute is written only for selected padas, so it always reads 'y'.
			if (selected) {
				sb.append (String.format (" selected='%s'", selected ? "y" : "n"));
			}
			sb.append (">\n");
			sb.append (String.format ("\t\t<padanum>%s</padanum>\n", padanum));
			sb.append (String.format ("\t\t<headword>%s</headword>\n", escapeXml (headword)));
			sb.append (String.format ("\t\t<stem>%s</stem>\n", escapeXml (stem)));
			sb.append (String.format ("\t\t<morphids>%s</morphids>\n", convertMorphid (morphids)));
			sb.append (String.format ("\t\t<lexids>%s</lexids>\n", escapeXml (lexids)));
			sb.append (String.format ("\t\t<root>%s</root>\n", escapeXml (root)));
			sb.append (String.format ("\t\t<comment>%s</comment>\n", escapeXml (comment)));
			sb.append ("\t</pada>\n");
			return sb.toString ();
		}
	}

	/**
	 * The three strings are stored before parsing because serialize, run from endDocument, writes
	 * them.
	 */
	public Version1Fixup (String fileName, String displayEncoding, String inflectionFormat, String version) throws Exception {
		this.displayEncoding = displayEncoding;
		this.inflectionFormat = inflectionFormat;
		this.version = version;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public String getXML () {
		return xml.toString ();
	}
	
	private void push(String qName) {
		pathStack.add(qName);
	}

	private String pop() {
		int last = pathStack.size() - 1;
		String top = null;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	private String peek() {
		int last = pathStack.size() - 1;
		String top = null;
		if (last >= 0) {
			top = pathStack.get(last);
		}
		return top;
	}

	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : pathStack) {

			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}

	private void displayError(String msg) {
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
		// setSelected must run first because toXML reads each pada's selected flag.
		setSelected ();
		serialize ();
	}
	
	private void serialize () {
		// The document must contain a solution element, since its fields are read here.
		xml.append (String.format ("<solution sentenceNo='%s' solutionSH='%s' siftSolutions='%s' status='%s' displayEncoding='%s' inflectionFormat='%s' version='%s'>\n",
				solution.sentenceNo, ignoreHuet ? "-1" : solution.solutionSH, solution.siftSolutions, solution.status, displayEncoding, inflectionFormat, version));
		// The state text is written back inside an XML comment.
		xml.append (String.format ("\t<state><!--%s--></state>\n", state));
		for (Pada pada : padas) {
			// Every pada must have had a headword element, because headword is dereferenced here.
			// Padas with an empty headword are left out.
			if (pada.headword.length () > 0) {
				xml.append (pada.toXML ());
			}
		}
		xml.append ("</solution>\n");
	}

	private void setSelected () {
		for (Pada pada : padas) {
			// With state "2,5", pada 5 is selected and pada 3 is not. A state of "2, 5" would
			// store " 5", which does not match "5".
			if (pada.padanum.charAt (0) != '?') {
				pada.selected = stateNumbers.contains(pada.padanum);
			}
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		push(qName);
		if (qName.equals ("solution")) {
			solution = new Solution ();
			solution.sentenceNo = atts.getValue("sentenceNo");
			solution.solutionSH = atts.getValue ("solutionSH");
			// removeSolutions is read first; siftSolutions is used only when it is absent.
			solution.siftSolutions = atts.getValue ("removeSolutions");
			if (solution.siftSolutions == null) {
				solution.siftSolutions = atts.getValue ("siftSolutions");
			}
		} else if (qName.equals("pada")) {
			currentPada = new Pada();
			// Padas are listed as they open, so the output keeps the input order.
			padas.add (currentPada);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		String value = "";
		if (buffer != null) {
			value = buffer.toString().trim();
			buffer.setLength(0);
		}
		if (qName.equals ("state")) {
			state = value;
			// Entries are not trimmed, and an empty state yields a single empty entry. No padanum
			// is empty, so that entry matches nothing.
			String [] nums = state.split(",");
			for (String num: nums) {
				stateNumbers.add (num);
			}
		}
		else if (qName.equals ("headword")) {
			// Fields are matched by element name alone. Any of these elements closing after the
			// first pada opens writes into the current pada.
			currentPada.setHeadword(value);
		} else if (qName.equals("stem")) {
			currentPada.stem = value;
		} else if (qName.equals("morphids")) {
			currentPada.morphids = value;
		} else if (qName.equals("lexids")) {
			currentPada.lexids = value;
		} else if (qName.equals("root")) {
			currentPada.root = value;
		} else if (qName.equals("comment")) {
			currentPada.comment = value;
		}
		pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		sb.append(new String(ch, start, length));
	}
}
