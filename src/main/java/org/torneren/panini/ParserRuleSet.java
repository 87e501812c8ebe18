/*
 * Turns each .xml ruleset under the database's ruleSets directory into a named array of a
 * generated JavaScript object, one rule id per entry. parseRuleSets drives the work: for each file
 * it runs a SAX parse with this object as handler, the callbacks append ids to the shared rules
 * list, toJSON writes them out, and the list is cleared before the next file. Ids come from scope
 * and range elements expanded into consecutive sutras and from the text of rule elements, while
 * att elements become object literals. Element text is gathered per element path in buffers, using
 * the push, pop and buildPath bookkeeping of the parent adapter.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParserRuleSet extends SAXParserAdapter {
	/**
	 * Starts true and is set false by parse on any failure; nothing sets it back, so it tells
	 * whether every file parsed.
	 */
	public boolean parsed = true;
	String paniniDB;
	String localDirectory;
	BufferedWriter fOut;
	Hashtable<String, StringBuilder> buffers = new Hashtable<>();
	/**
	 * Rule ids for the file being parsed; filled by the callbacks, read by toJSON, cleared after
	 * each file.
	 */
	ArrayList<String> rules = new ArrayList<>();
	/**
	 * Number of sutras in each pada, indexed (adhyaya - 1) * 4 + (pada - 1), so the 32 entries
	 * cover eight adhyayas of four padas; scope expansion reads the last sutra of a whole pada
	 * here.
	 */
	int padaCounts[] = { 75, 73, 93, 110, 72, 38, 73, 85, 150, 188, 176, 117,
			178, 145, 168, 144, 136, 140, 119, 160, 223, 199, 139, 175, 103,
			118, 120, 97, 74, 108, 117, 68 };
	Regex reRuleNumber = new Regex("", "^A([^.]+)\\.([^.]+)\\.(.*)$");
	File workingFile = null;

	public ParserRuleSet(String paniniDB, String localDirectory) {
		this.paniniDB = paniniDB;
		this.localDirectory = localDirectory;
	}

	public void parseRuleSets() throws Exception {
		try {
			// Only the files with .xml names are considered.
			File fdir = new File(paniniDB + "ruleSets");
			File[] files = fdir.listFiles();

			fOut = IOAssistance.openWriter(localDirectory
					+ "scripts/rulesets.js");

			// A fixed "test" ruleset is written ahead of the parsed ones.
			fOut.write("var ruleSets = {\n");
			fOut.write("test: [\n");
			fOut.write("'A1.3.1',\n");
			fOut.write("'A3.2.115',\n");
			fOut.write("'A3.2.107',\n");
			fOut.write("'A7.2.67.1',\n");
			fOut.write("'A6.4.98',\n");
			fOut.write("'A1.1.59',\n");
			fOut.write("'A6.1.8',\n");
			fOut.write("'A7.4.60',\n");
			fOut.write("'A7.4.62',\n");
			fOut.write("'A7.2.67.2'],\n");
			String delim = "";
			for (File file : files) {
				workingFile = file;
				if (file.getName().endsWith(".xml")) {
					parse(file.getAbsolutePath());
					fOut.write(delim);
					toJSON(file.getName());
					delim = ",\n";
				}
				rules.clear();
			}
			fOut.write("};\n");
			fOut.close();
		} catch (Exception ex) {
			// locator comes from the adapter; the message gives the line reached, the file being
			// handled and the exception.
			System.out.format(
					"%d. %s:%s\n",
					locator.getLineNumber(),
					workingFile != null ? workingFile.getName() : "some ruleset",
					ex.toString());
		} finally {
			if (fOut != null)
				fOut.close();
		}
	}

	private void toJSON(String filename) throws Exception {
		// Drops the four-character .xml suffix, so a.xml becomes the key a.
		String name = filename.substring(0, filename.length() - 4);
		fOut.write(String.format("%s: [", name));
		String delim = "";
        for (String rule : rules) {
            fOut.write(delim);
            if (rule.charAt(0) == '{') {
                // object literal from an att element, written unquoted
                fOut.write(String.format("    %s", rule));
            } else {
                fOut.write(String.format("    '%s'", rule));
            }
            delim = ",\n";
        }
        fOut.write(" ]");
	}

	public void parse(String filename) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(filename), this);
		} catch (Exception ex) {
			// Errors are reported and swallowed, so parseRuleSets still writes whatever rules were
			// collected before the failure.
			parsed = false;
			System.out.format("%d. %s:%s\n", locator.getLineNumber(), filename,
					ex.toString());
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// Nothing to do here
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do here
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		push(qName, atts);

		// debug code
		if (workingFile.getName().contains("initializepratyayas")
				&& locator.getLineNumber() == 12) {
			localName = null;
		}

		if (qName.equals("scope")) {
			// Build the range; there is a from and optional to.
			int startDhyayi = 0;
			int startPada = 0;
			int startSutra = 0;
			int endDhyayi = 0;
			int endPada = 0;
			int endSutra = 0;
			String from = atts.getValue("from");
			String to = atts.getValue("to");
			// Without a to attribute the from value is added verbatim, with no check of its form.
			if (to == null) {
				// The value of from is a single rule
				rules.add(from);
			} else {
				reRuleNumber.reset(from);
				boolean startPeterRule = false;
				if (reRuleNumber.find()) {
					startDhyayi = Integer.parseInt(reRuleNumber.getGroup(1));
					startPada = Integer.parseInt(reRuleNumber.getGroup(2));
					// Handle a Peter Rule
					try {
						startSutra = Integer.parseInt(reRuleNumber.getGroup(3));
					} catch (Exception ex) {
						// A trailing 'p' marks a Peter rule; strip it and
						// parse the number.
						startPeterRule = true;

						String s = reRuleNumber.getGroup(3);
						// For example a group of 45p gives sutra 45.
						startSutra = Integer.parseInt(s.substring(0,
								s.length() - 1));
					}
				}
				reRuleNumber.reset(to);
				boolean endPeterRule = false;
				if (reRuleNumber.find()) {
					endDhyayi = Integer.parseInt(reRuleNumber.getGroup(1));
					endPada = Integer.parseInt(reRuleNumber.getGroup(2));
					// Handle a Peter Rule
					try {
						endSutra = Integer.parseInt(reRuleNumber.getGroup(3));
					} catch (Exception ex) {
						// A trailing 'p' marks a Peter rule; strip it and
						// parse the number.
						endPeterRule = true;

						String s = reRuleNumber.getGroup(3);
						endSutra = Integer.parseInt(s
								.substring(0, s.length() - 1));
					}
				}

				// Convert dhyayis and padas to zero-based pada indices
				int startIdx = (startDhyayi - 1) * 4 + startPada - 1;
				int endIdx = (endDhyayi - 1) * 4 + endPada - 1;

				if (startPeterRule) {
					System.out
							.println("In RuleSetParser, startPeterRule==true");
				}

				int sutraNumber = 0;

				// startDhyayi and startPada act as the current position and advance with i.
				// Tracing A1.1.74 to A1.2.2: index 0 emits A1.1.74 and A1.1.75 (padaCounts[0] is
				// 75), the position moves to 1.2, then index 1 emits A1.2.1 and A1.2.2.
				for (int i = startIdx; i <= endIdx; i++) {
					int lastSutra = padaCounts[i];
					int firstSutra = 1;
					if (i == startIdx) {
						firstSutra = startSutra;
					}

					if (i == endIdx) {
						lastSutra = endSutra;
					}

					for (sutraNumber = firstSutra; sutraNumber <= lastSutra; sutraNumber++) {
						rules.add(String.format("A%d.%d.%d", startDhyayi,
								startPada, sutraNumber));
					}

					// Advance to the next pada unless this is the last one.
					if (i == endIdx) {
						continue;
					}

					startPada++;
					// After pada 4 the next adhyaya begins at pada 1.
					if (startPada == 5) {
						startPada = 1;
						startDhyayi++;
					}
				}

				// Append the final rule marked with a p if it is a Peter rule
				if (endPeterRule) {
					// The loop leaves sutraNumber one past endSutra, so this steps back to it; the
					// plain id was already added, so a Peter end yields both the plain id and the
					// one ending in p.
					sutraNumber--;
					rules.add(String.format("A%d.%d.%dp", startDhyayi,
							startPada, sutraNumber));
				}
			}
		} else if (qName.equals("range")) {
			String aDyAya = atts.getValue("aDyAya");
			String pAda = atts.getValue("pAda");
			int first = Integer.parseInt(atts.getValue("from"));
			int last = Integer.parseInt(atts.getValue("to"));

			// from and to are inclusive, so from 3 to 5 adds three ids; no check against
			// padaCounts is made here.
			for (int i = first; i <= last; i++) {
				rules.add(String.format("A%s.%s.%d", aDyAya, pAda, i));
			}
		} else if (qName.equals("att")) {
            int len = atts.getLength();
            for(int i = 0; i<len; i++) {
                String name = atts.getQName(i);
                String value = atts.getValue(i);
                // One literal per attribute, in attribute order; toJSON recognises the leading
                // brace and writes it without quotes.
                rules.add(String.format("{name:'%s', value:'%s'}", name, value));
            }
        }
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Assemble the rule from its collected text
		if (qName.equals("rule")) {
			// Called before pop so the path matches the one characters used while inside this rule
			// element.
			String path = buildPath();
			StringBuilder sb = buffers.get(path);
			if (sb != null) {
				String value = sb.toString().trim();
				if (value.length() > 0) {
					rules.add("A" + value);
				}
				// Clearing lets a later rule element with the same path start from empty text.
				sb.setLength(0);
			}
		}
		pop();
	}

	@Override
	public void characters(char[] ch, int start, int end) {
		// Keying the buffer by element path keeps the text of different elements apart; the parser
		// may deliver one element's text in several chunks, hence appending.
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put(path, buffer);
		}

		// The third argument is passed as the character count that this String constructor
		// expects.
		buffer.append(new String(ch, start, end));
	}
}
