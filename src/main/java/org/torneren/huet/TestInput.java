/*
 * Supplies input sentences one per call to next. The source is a single fixed sentence, the
 * numbered entries of a regression file, a name kept as the only entry, or the lines of a plain
 * file. open must run before next, and close afterwards.
 */
package org.torneren.huet;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.torneren.IOAssistance;
import org.torneren.Regex;

public class TestInput {
	String filename;
	String type;
	BufferedReader br;
	ArrayList <String> regressionTests = new ArrayList <String> ();
	int currentLine = 0;
	String sentence = null;
	
	public TestInput (String filename, String type) {
		this.filename = filename;
		this.type = type;
	}
	
	public TestInput (String sentence) {
		this.sentence = sentence;
		this.type = "Hardcode";
	}
	
	public void open () throws Exception {
		if (sentence != null) {
			return;
		}

		String line;
		
		// Captures everything after the leading digits: "12 rama % note" gives " rama % note".
		Regex re = new Regex ("", "^\\d+(.*)$");
		if (! type.equals ("Hardcode")) {
			br = IOAssistance.openReader (filename, new String [] {});
			// Skips to the first numbered line and adds its entry. Each later numbered line adds
			// an entry, then the following lines are skipped through the next blank one.
			if (type.equals ("Regression")) {
				while ((line = br.readLine ()) != null) {
					re.reset (line);
					if (re.find ()) {
						break;
					}
				}
				regressionTests.add (fixup (re.getGroup (1)));
				while ((line = br.readLine ()) != null) {
					re.reset (line);
					if (re.find ()) {
						regressionTests.add (fixup (re.getGroup (1)));
						while ((line = br.readLine ()) != null) {
							if (line.trim ().length () == 0) {
								break;
							}
						}
						if (line == null) {
							break;
						}
					}
				}
			}
		}
		else {
			regressionTests.add (filename);
		}
	}

	/**
	 * Trims, then cuts at the first %, without trimming again: " rama % note" becomes "rama ".
	 */
	public String fixup (String s) {
		s = s.trim ();
		int idx = s.indexOf ("%");
		if (idx != -1) {
			s = s.substring (0, idx);
		}
		return s;
	}
	
	/**
	 * Returns null once input runs out; a fixed sentence is handed out only once.
	 */
	public String next () throws Exception {
		String line = null;
		
		if (sentence != null) {
			line = sentence;
			sentence = null;
		}
		else if (type.equals ("Regression") || type.equals ("Hardcode")) {
			if (currentLine < regressionTests.size ()) {
				line = regressionTests.get (currentLine);
				++currentLine;
			}
		}
		else {
			if (br != null) {
				line = br.readLine ();
			}
		}
		return line;
	}
	
	/**
	 * Both Hardcode cases open no reader, so nothing is closed for them.
	 */
	public void close () throws Exception {
		if (! type.equals ("Hardcode")) {
			br.close ();
		}
	}
}
