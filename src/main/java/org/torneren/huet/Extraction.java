/*
 * Holds the settings of one extraction run and reports its first sentence range, either by pattern
 * or by line numbers.
 */
package org.torneren.huet;

import java.util.ArrayList;

public class Extraction {
	public String directory;
	public String huetDirectory;
	public String filename;
	public String displayEncoding; // the encoding to be displayed to user
	public String inputEncoding;
	public String inflectionFormat;
	public int numSolutions; // Number of solutions to examine
	public String removeRE;
	public ArrayList<Range> ranges = new ArrayList<Range>();
	
	public String getFirstSentenceIdentifier() {
		// Only the first range is read, so an empty list throws here.
		Range r = ranges.get(0);
		if (r.reStart != null)
			return r.reStart;
		else
			return Integer.toString(r.startLine);
	}

	public String getSentenceCount() {
		Range r = ranges.get(0);
		if (r.reStart != null)
			return "<re>";
		else {
			return Integer.toString(r.endLine - r.startLine + 1);
		}
	}
}
