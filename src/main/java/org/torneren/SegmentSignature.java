/*
 * Reads a catalog XML once, inside the constructor, where SAX callbacks fill h with one
 * DocumentInfo per named text; each holds its section levels in document order. generateStructures
 * then turns those levels into a regex for each flattened text file. It writes a nested JavaScript
 * array of section objects to an .index file and hands every text line to three BufferInfo
 * writers, which render it as HTML in slp1, roman and deva. The state shared by
 * generateStructures, closePreviousElements and writeText (offset, verseNumber, delims,
 * lastSectionValues, bi) lives in fields and is reset or replaced for each file.
 * generateCategories is static and independent of the rest.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

//input: slp1 flattened.
//output: deva, roman and slp1 html pages and an index file with the
//section structure of each work.

public class SegmentSignature
	extends DefaultHandler
{
	private String fn;
	private boolean debugging = false;
	private boolean debug = false;
	private int offset = 0;
	/**
	 * Matches strings made only of digits; closePreviousElements uses it to decide whether leaf
	 * values form a run of integers.
	 */
	private Regex intcheck = new Regex ("","^\\d+$");
	/**
	 * Section level k is indented by marginSize[k] tabs, and closePreviousElements also reads
	 * marginSize[numSections], so a text may have at most ten section levels.
	 */
	private int[] marginSize = {1,3,5,7,9,11,13,15,17,19,21};
	
	/**
	 * Per level, the text written before the next opening brace: plain indentation for a level's
	 * first entry, then a comma, newline and indentation, so sibling objects come out
	 * comma-separated.
	 */
	private String[] delims = null;
	/**
	 * generateTabs takes a prefix of this string, so no indent may be longer than it.
	 */
	private String tabString = "\t\t\t\t\t\t\t\t\t\t"+
		"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	
	private Locator locator;
	private Hashtable<String,DocumentInfo> h = new Hashtable<String,DocumentInfo>();
	private String currentFile;
	/**
	 * Deepest-level values collected since the last flush; closePreviousElements writes them out,
	 * adds their count to offset and clears the list.
	 */
	private ArrayList<String> lastSectionValues = new ArrayList<String>();
	private Hashtable<String,FSM[]> fsmh;
	private ResourceInputStream ris;
	/**
	 * Page writers for slp1, roman and deva, in that order, created anew for each file in
	 * generateStructures.
	 */
	private BufferInfo[] bi = new BufferInfo[3];

	/**
	 * sofar is an int, so it can never exceed this value, and BufferInfo.write never starts a
	 * second page.
	 */
	private int pageBufferSize = Integer.MAX_VALUE;

	/**
	 * Used as the id of each verse-id paragraph; writeText increments it only after all three
	 * buffers have written, so they share the id and the first verse of a file gets 0.
	 */
	private int verseNumber = 0;
	
	/**
	 * A token counts as a word if it holds at least one ASCII letter or a '|'; other tokens are
	 * written without partitioning.
	 */
	private Regex wordre = new Regex("","[a-zA-Z|]");
	/**
	 * Captures the four characters of a line's segment type; a second character of 'c' marks
	 * continuous text in BufferInfo.write.
	 */
	private Regex segre = new Regex("","seg\\[(....)\\]");
	private TransformMap tmRoman;

	/**
	 * Parsing happens inside the constructor, so h is complete when it returns; with debug set,
	 * texts marked debug="n" are left out.
	 */
	public SegmentSignature(String filename,Hashtable<String,FSM[]> fsmh, ResourceInputStream ris,boolean debug)
		throws Exception
	{
		this.fsmh = fsmh;
		this.ris = ris;
		this.debug = debug;
		// tmRoman must exist before the parse starts, because startElement uses it to
		// transliterate section display names.
		tmRoman = new TransformMap("*:slp1->roman",ris,fsmh);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		//external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			SAXParser saxParser = factory.newSAXParser();
			//This calls the overridden versions of startDocument, etc.
			saxParser.parse(new File(filename), this);
		}
		catch (Exception t) {
			// Any parse failure, including those thrown from the handler methods below, reaches
			// the caller unchanged.
			throw t;
		}
	}
	
	/** retrieve the DocumentInfo instances describing the documents (indexed by filename):
	 * 
	 * {filename,ArrayList{SectionInfo{String display, String value,boolean accumulated}}}
	 * 
	 * @return documentinfo
	 * @see DocumentInfo
	 */

	public Hashtable<String,DocumentInfo> getHashtable()
	{
		// This is the table the parser filled, not a copy; generateStructures reads from the same
		// table.
		return h;
	}

	//For each file in the category subdirectories of inputdir,
	//prints its category and whether its flattened text
	//contains continuous and/or sandhi segments.

	static public void generateCategories(String inputdir)
		throws Exception
	{
		// Pairs of subdirectory name and category; the loop below steps by two to read each pair.
		String[] subdirs =
			{	"class","CLASSICAL",
				"jskt","EPIC",
				"mbh","EPIC",
				"ram","EPIC",
				"vedic","VEDIC"};

		// Keyed by file name without ".xml"; a name found in two subdirectories keeps the category
		// of the later pair.
		Hashtable<String,String> h = new Hashtable<String,String>();
		Regex re = new Regex("","seg\\[(....)\\]:");
		int len = subdirs.length;
		for (int i=0;i<len;i+=2) {
			String subdir = subdirs[i];
			String category = subdirs[i+1];
			File dir = new File(String.format("%s/%s",inputdir,subdir));
			// listFiles returns null for a missing directory, so every listed subdirectory must
			// exist under inputdir.
			File[] files = dir.listFiles();
			for (File file : files) {
				String fn = file.getName();
				fn = fn.replace(".xml","");
				h.put(fn,category);
			}
		}
		Enumeration<String> en = h.keys();
		ArrayList<String> a = new ArrayList<String>();
		while (en.hasMoreElements()) {
			a.add(en.nextElement());
		}
		// Hashtable keys come in no fixed order, so sorting makes the report come out in file-name
		// order.
		Collections.sort(a);
		for (String filename : a) {
			String category = h.get(filename);
			// The flattened text is read from a path relative to the working directory, not from
			// inputdir.
			String flatname = String.format("Catalogs/flattened/%s.txt",filename);
			BufferedReader br =  IOAssistance.openReader(flatname);
			String line = null;
			boolean isContinuous = false;
			boolean isSandhi = false;
			while ((line=br.readLine()) != null) {
				// Empty lines and lines starting with '+' are not examined.
				if (line.length() == 0 || line.charAt(0) == '+') {
					continue;
				}
				re.reset(line);
				if (re.find()) {
					String type = re.getGroup(1);
					// Segment types whose first character is 'c' are ignored; otherwise the second
					// character decides, 'c' for continuous and 's' for sandhi.
					if (type.charAt(0) != 'c') {
						if (type.charAt(1) == 'c') {
							isContinuous = true;
						}
						else if (type.charAt(1) == 's') {
							isSandhi = true;
						}
					}
				}
				// Once both flags are set the rest of the file can change nothing.
				if (isContinuous && isSandhi) {
					break;
				}
			}
			br.close();
			System.out.format("%s: TITUS|%s|",filename,category);
			if (isContinuous && isSandhi) {
				System.out.println("CONTINUOUS|SANDHI");
			}
			else if (isContinuous) {
				System.out.println("CONTINUOUS");
			}
			else if (isSandhi) {
				System.out.println("SANDHI");
			}
			else {
				System.out.println();
			}
		}
	}

	/**
	 * generates the index and page files for each document in inputdir
	 * that has a DocumentInfo entry.
	 * @throws Exception
	 */

	public void generateStructures(String inputdir,String datadir)
		throws Exception
	{
		// Dotted id of the current section values, e.g. "3.12"; it is filled when any level
		// changes and emptied after the next text write, so only the first line of a section
		// carries it.
		StringBuilder vid = new StringBuilder();
		File dir = new File(inputdir);
		File[] files = dir.listFiles();
		for (File file:files) {
			// Verse numbering and leaf offsets restart for every file.
			verseNumber = 0;
			offset = 0;
			String fn = file.getName();
			System.out.println(fn);
			// Files whose full name has no catalog entry are skipped.
			DocumentInfo di = h.get(fn);
			if (di == null) {
				continue;
			}
			int numSections = di.sections.size();
			int lastSection = numSections;
			String[] values = new String[numSections];
			// One capture group per section level, in catalog order, plus a final group for the
			// text. With levels "ch" and "v" the pattern is ch\[([^\]]+).*v\[([^\]]+).*?: (.*),
			// and "ch[3] v[12]: text" yields "3", "12" and "text". Section values enter the
			// pattern as regex text as they stand.
			StringBuilder patternBuilder = new StringBuilder();
			int n = 1;
			for (SectionInfo si : di.sections) {
				patternBuilder.append(si.value);
				patternBuilder.append("\\[([^\\]]+)");
				if (n<lastSection) {
					patternBuilder.append(".*");
				}
				else {
					//last level: non-greedy up to the ": " separator, then the text
					patternBuilder.append(".*?: (.*)");
				}
				n++;
			}
			String pattern = patternBuilder.toString();
			Regex re = new Regex("",pattern);
			//read the flattened file
			fn = fn.substring(0,fn.length()-4);
			// fn has lost its last four characters, the extension, so name.txt is read as
			// inputdir/name.txt and its outputs are named after name.
			BufferedReader br = IOAssistance.openReader(String.format("%s/%s.txt",inputdir,fn));
			BufferedWriter bwIndex = IOAssistance.openWriter(
					String.format("%s/pages/%s.index",datadir,fn));

			bi[0] = new BufferInfo(datadir,fn,"slp1");
			bi[1] = new BufferInfo(datadir,fn,"roman");
			bi[2] = new BufferInfo(datadir,fn,"deva");
				
			// Index header: the level names, then the root object {v: 0, s: [ ... ]} that holds
			// the level-1 entries.
			bwIndex.write("<script type='text/javascript'>\n");
			bwIndex.write("var baseOffset = 0;\n");
			bwIndex.write(String.format("var numLevels = %d;\n",numSections));
			bwIndex.write("var levelNames = [");
			String delim = "";
			delims = new String[numSections];
			for (int i=0;i<numSections;i++) {
				bwIndex.write(String.format("%s'%s'",delim,di.sections.get(i).display));
				delim = ", ";
				// Each level's first entry is preceded only by its indentation.
				delims[i] = generateTabs(marginSize[i]);
			}
			bwIndex.write("];\n");
			bwIndex.write("var $lists = [];\n");
			bwIndex.write("var bookGeometry =\n");
			bwIndex.write("[\n");

			bwIndex.write("\t{\n");
			bwIndex.write("\t\tv: 0,\n");
			bwIndex.write("\t\ts:\n");
			bwIndex.write("\t\t[\n");

			//skip the header line
			br.readLine();
			String line;
			String text = "";
			int lineno = 2;
			while ((line = br.readLine()) != null) {
				if (lineno == 1009) {
					lineno = 1009;
				}
				boolean newSection = false;
				re.reset(line);
				if (re.find()) {
					// gc is numSections + 1: groups 1 to gc-1 are the levels, with gc-1 the leaf,
					// and group gc is the text.
					int gc = re.getGroupCount();
					for (int i=1;i<=gc-1;i++) {
						int j = i-1;
						String s = re.getGroup(i);
						String v = values[j]; //old
						// A level counts as new when its value differs from the previous line's,
						// or when a change at a higher level has cleared it.
						if (v == null || !v.equals(s)) {//new
							newSection = true;
							// Above the leaf, a change closes the old object at this level and
							// everything open beneath it, then opens a new object with the new
							// value.
							if (i != gc-1) {
								closePreviousElements(bwIndex,v,i,numSections);
								write(bwIndex,0,String.format("%s{\n",delims[i]));
								delims[i] = ",\n"+generateTabs(marginSize[i]);
								write(bwIndex,marginSize[i] + 1,String.format("v: '%s',\n",s));
							}
							// Only levels with non-leaf children open an s array here; the parent
							// of the leaf gets its o/f/n or o/s entry from closePreviousElements
							// when it closes.
							if (i < gc-2) {
								write(bwIndex,marginSize[i] + 1,"s:\n");
								write(bwIndex,marginSize[i] + 1,"[\n");
								delims[i+1] = generateTabs(marginSize[i+1]);
							}
							else if (i == gc-1) {
								// Leaf values are not written now but collected for the next
								// flush.
								lastSectionValues.add(s);
							}
							// Clearing deeper levels makes them count as new even when their value
							// repeats, e.g. v[1] after moving from ch[3] to ch[4].
							if (i != gc-1) {
								for (int k=i;k<numSections;k++) {
									values[k] = null;
								}
							}
							values[j] = s;
						}
					}
					if (newSection) {
						newSection = false;
						delim = "";
						// Every entry is set by now, because the regex requires a group for each
						// level.
						for (String value: values) {
							vid.append(String.format("%s%s",delim,value));
							delim = ".";
						}
					}
					text = String.format("%s\n",re.getGroup(gc));
				}
				//lines without section markers: pass the text after ": " on to the buffers
				else if (line.indexOf(": ") != -1) {
					text = String.format("%s\n",line.split(": ", 2)[1]);
				}
				else if (line.trim().length() > 0) {
					// Other non-blank lines become "??"; blank lines leave text null and write
					// nothing.
					text = "??\n";
				}
				else {
					text = null;
				}
				lineno++;
				if (text != null) {
					String segtype = null;
					// The segment type comes from the raw line; a line without seg[...] passes
					// null, which BufferInfo.write renders with class 'eng'.
					segre.reset(line);
					if (segre.find()) {
						segtype = segre.getGroup(1);
					}
					// A leading '+' makes the line a span inside the open paragraph instead of a
					// new paragraph.
					writeText(vid.toString(),text,segtype,line.charAt(0) == '+');
					vid.setLength(0);
				}
			}
			br.close();

			// An empty, non-null value forces a final flush of the collected leaves and closes
			// every level down to 1, each closing brace followed by a newline.
			closePreviousElements(bwIndex,"",1,numSections);
			//[ ends level 2
			bwIndex.write("\t\t]\n");
			//{ ends root
			bwIndex.write("\t}\n");

			//ends geometry
			bwIndex.write("];\n");
			bwIndex.write("</script>\n\n");
			bwIndex.close();

			// Closing a buffer closes its last page file.
			for (int i=0;i<bi.length;i++) {
				bi[i].close();
			}
		}
	}
		
	/**
	 * Sends the same line to all three buffers in order; a non-empty vid marks a verse start,
	 * which is counted after the writes.
	 */
	private void writeText(String vid,String text,String segtype,boolean isSpan)
		throws Exception
	{
		int len = bi.length;
		for (int i=0;i<len;i++) {
			bi[i].write(vid, text,segtype,isSpan);
		}
		if (vid.length() > 0) {
			verseNumber++;
		}
	}

	/**
	 * Flushes lastSectionValues into the index, then closes the open objects from the deepest
	 * non-leaf level back to level i. v is the old value at level i; when it is null nothing was
	 * open yet (the first section), so nothing is written.
	 */
	void closePreviousElements(BufferedWriter bw, String v,int i,int numSections)
		throws Exception
	{
		if (v != null) {
			// The leaves are sequential when all are integers and each is one above the last; an
			// empty list stays sequential.
			boolean sequential = true;
			int last = -1;
			// With one level the leaves are always listed, since there is no parent object to hold
			// a compact entry.
			if (numSections > 1) {
				for (String lv : lastSectionValues) {
					intcheck.reset(lv);
					if (intcheck.find()) {
						int n = Integer.parseInt(lv);
						if (last == -1) {
							last = n;
						}
						else if (n == last + 1) {
							last = n;
						}
						else {
							sequential = false;
						}
					}
					else {
						sequential = false;
					}
					if (! sequential) {
						break;
					}
				}
			}
			else {
				sequential = false;
			}
			// Listed form: leaves "1" and "3" at offset 5 give o:5, s: [ followed by {v:'1'},
			// {v:'3'}; with one level only the list itself is written, inside the root array.
			if (! sequential) {
				if (numSections > 1) {
					write(bw,marginSize[numSections-1] + 1,
								String.format("o:%d, s:\n",offset));
					write(bw,marginSize[numSections-1] + 1,"[\n");
				}
				String delim = generateTabs(marginSize[numSections]);
				for (String lv : lastSectionValues) {
					write(bw,0,String.format("%s{",delim));
					delim = ",\n" + generateTabs(marginSize[numSections]);
					write(bw,0,String.format("v:'%s'",lv));
					write(bw,0,"}");
				}
				write(bw,0,"\n");
			}
			else if (numSections == 0 || lastSectionValues.size() ==0) {
				// With no leaves collected, numSections is set to 0 so the closing loop below
				// writes nothing.
				numSections = 0;
			}
			else {
				// Compact form for a run: leaves "4", "5", "6" at offset 10 give o:10, f:4, n:3,
				// with no array to close later.
				if (numSections > 1) {
					write(bw,marginSize[numSections-1] + 1,
								String.format("o:%d, f:%s, n:%d\n",offset,lastSectionValues.get(0),lastSectionValues.size()));
				}
				else {
					write(bw,marginSize[numSections-1] + 1,
								String.format("{o:%d, f:%s, n:%d}\n",offset,lastSectionValues.get(0),lastSectionValues.size()));
				}
			}
			// offset counts all leaves flushed so far in this file, so each o: value is the
			// position of that run's first leaf.
			offset += lastSectionValues.size();
			lastSectionValues.clear();
			// Levels close deepest first; in compact form the leaf's parent skips its "]" because
			// it opened no array.
			for (int k=numSections-1;k>=i;k--) {
				if (!sequential || k != numSections-1) {
					write(bw,marginSize[k] + 1,"]\n");
				}
				write(bw,marginSize[k],"}");
				// Only the final call passes an empty v, which gives each brace its own line;
				// otherwise the next opening delimiter supplies the comma and newline.
				if (v.length() == 0) {
					write(bw,0,"\n");
				}
			}
		}
	}

	/**
	 * Writes indent tabs before s; an indent of 0 adds none.
	 */
	void write(BufferedWriter bw,int indent,String s)
		throws Exception
	{
		bw.write(generateTabs(indent));
		bw.write(s);
	}

	String generateTabs(int n)
	{
		// n must not exceed the length of tabString.
		return tabString.substring(0,n);
	}

	//-----------------------------------
	// Implementation of ContentHandler  |
	//-----------------------------------

	@Override
	public void startElement(String uri, String localName,
													 String qName, Attributes atts)
		throws SAXException
	{
		// A text element starts a new DocumentInfo under its name attribute, replacing any earlier
		// one with that name.
		if (qName.equals("text")) {
			currentFile = atts.getValue("name");
			// In debug mode, debug="n" leaves currentFile null, so this text and its sections are
			// skipped.
			if (debug && atts != null) {
				if ("n".equals(atts.getValue("debug"))) {
					currentFile = null;
				}
			}
			if (currentFile !=null) {
				h.put(currentFile, new DocumentInfo(currentFile));
			}
		}
		else if (qName.equals("section") && currentFile != null) {
			// Sections are appended in document order, which becomes the level order used by
			// generateStructures; section elements outside a kept text are ignored.
			String display = null;
			DocumentInfo di = h.get(currentFile);
			try {
				// The display name is transliterated from slp1 to roman; the mere presence of cum
				// marks a level as accumulated.
				display = WebServices.transformString(atts.getValue("display"),tmRoman);
			}
			catch (Exception ex) {
				// Only the message of the failure is kept, wrapped to fit the SAX method
				// signature.
				throw (new SAXException(ex.getMessage()));
			}
			String value = atts.getValue("value");
			boolean accumulated = (atts.getValue("cum") != null);
			di.sections.add(new SectionInfo(display,value,accumulated));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
	}

	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
	}

	//-----------------------------------
	// Implementation of ErrorHandler    |
	//-----------------------------------

	@Override
	public void warning(SAXParseException exception)
		throws SAXException
	{
		// Any parser warning or recoverable error ends the parse with this exception, which the
		// constructor passes on.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void error(SAXParseException exception)
		throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void fatalError(SAXParseException exception)
		throws SAXException
	{
		// Rethrown so that fatal errors reach the constructor's caller.
		throw exception;
	}

	//-----------------------------------
	//   Implementation of ContentHandler|
	//-----------------------------------

	@Override
	public void setDocumentLocator(Locator locator)
	{
		this.locator = locator;
	}

	@Override
	public void startDocument()
		throws SAXException
	{
	}

	@Override
	public void endDocument()
		throws SAXException
	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
		throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void endPrefixMapping(String prefix)
		throws SAXException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Writes one script's HTML pages for the current file, transliterating segmented text from
	 * slp1 through tm and counting the characters written to decide page breaks.
	 */
	private class BufferInfo {
		
		/**
		 * A non-span line leaves its <p> open so that following '+' span lines land inside it; the
		 * next non-span line closes it.
		 */
		private boolean endparenPending = false;
		/**
		 * Scratch builder reused by deromanize and FSM.partition.
		 */
		private StringBuilder sb = new StringBuilder();

		private String datadir;
		private String fn;
		private String ext;
		/**
		 * Characters written to the current page, compared with pageBufferSize.
		 */
		private int sofar;
		private int pagenum;
		private int versecnt;
		private String mapdelim;
		private BufferedWriter bwText;
		private TransformMap tm;
		
		//opens bwText for the first page
		public BufferInfo(String datadir,String fn, String ext)
			throws Exception
		{
			this.datadir = datadir;
			this.fn = fn;
			this.ext = ext;
			sofar = 0;
			pagenum = 1;
			versecnt = 0;
			mapdelim = "[";
			// The first page goes to datadir/pages/fn.ext; later pages are named fn_pageN.ext
			// directly under datadir.
			bwText = IOAssistance.openWriter(
					String.format("%s/pages/%s.%s",datadir,fn,ext));

			//no transformation needed for slp1
			if (!ext.equals("slp1")) {
				String map = String.format("*:slp1->%s",ext);
				// tm stays null for slp1, so the transform calls in write are skipped.
				tm = new TransformMap(map,ris,fsmh);
			}
		}
			
		public void write(String vid, String text, String segtype, boolean isSpan)
			throws Exception
		{
			// A non-empty vid means this line starts a new section.
			boolean isVerse = vid.length() > 0;
			if (ext.equals("deva")) {
				debugging  = true;
			}
			if (debugging) {
				debugging = true;
			}

			if (!isSpan && endparenPending) {
				_write("</p>\n");
				endparenPending = false;
			}

			//start a new page at a verse once the page buffer size is exceeded
			if (isVerse  && sofar > pageBufferSize) {
				dumpPage(text);
			}

			// Continuous text puts the whole line into one <a class='L'> element instead of one
			// <a> per SLP1 piece.
			boolean isContinuous = segtype != null && segtype.charAt(1) == 'c';
			String tagtype = "p";
			if (isSpan) {
				tagtype = "span";
			}
			String id = "";
			if (isVerse) {
				versecnt++;
			}

			// Continuous deva text first goes through deromanize, so consonants at word ends join
			// the following word.
			if (ext.equals("deva") && segtype != null && segtype.charAt(1) == 'c') {
				text = deromanize(text,sb);
			}
			String klass = "";
			if (segtype != null) {
				klass = String.format(" class='%s'",segtype);
			}
			else {
				// Lines without a segment type get class 'eng'.
				klass = " class='eng'";
			}
			if (isVerse) {
				// The verse-id paragraph comes before the text paragraph and uses the shared
				// verseNumber.
				_write (String.format("<p id='%d' class='verseid'>%s</p>",verseNumber,vid.toString()));
			}
			_write (String.format("<%s%s%s>",tagtype,id,klass));
				
			if (isContinuous) {
				_write ("<a class='L'>");
			}
			String words[] = text.split("\\s+"); //leading whitespace yields an empty first element
			String blankDelim = "";
			for (String word : words) {
				wordre.reset(word);
				boolean isWord = wordre.find();
				if (isWord) {
					// Words are split into SLP1 and non-SLP1 pieces; only SLP1 pieces get <a>
					// tags, and pieces are transliterated only for segmented lines in roman or
					// deva.
					ArrayList<SLP1Partition> a = FSM.partition(word,segtype != null,sb,FSM.slpCharacter);
					_write (blankDelim);
					for  (SLP1Partition sp : a) {
						String part = sp.part;
						if (segtype != null && tm != null) {
							part = WebServices.transformString(part,tm);
						}
						if (sp.isSLP1) {
							if (isContinuous) {
								_write (String.format("%s ",part));
							}
							else {
								_write (String.format("<a>%s</a>",part));
							}
						}
						else {
							_write (part);
						}
					}
				}
				else {
					// Non-word tokens are transliterated whole under the same condition and
					// written after the separating blank.
					if (segtype != null && tm != null) {
						word = WebServices.transformString(word,tm);
					}
					_write (String.format("%s%s",blankDelim,word));
				}	
				// Every token after the first is preceded by one blank.
				blankDelim = " ";
			}
			if (isContinuous) {
				_write ("</a>");
			}

			// Spans close at once with a trailing space; paragraphs stay open (see
			// endparenPending).
			if (isSpan) {
				_write (String.format("</%s> ",tagtype));
			}
			else {
				endparenPending = true;
			}
		}
				
		/**
		 * Uses nextch as a one-character lookahead: "tat asti" becomes "tatasti", while the space
		 * in "rAma iti" stays because it follows a vowel. text must not be empty.
		 */
		private String deromanize(String text, StringBuilder sb)
		{
			sb.setLength(0);
			int len = text.length();
			char nextch = text.charAt(0);
			for (int i=1;i<len; i++) {
				//a space after a non-vowel is marked with '\0': skip to the next non-space
				if (nextch == '\0') {
					for (int j=i;j<len;j++) {
						nextch = text.charAt(j);
						if (nextch != ' ') {
							break;
						}
					}
				}
				else {
					char ch = nextch;
					sb.append(ch);
					nextch = text.charAt(i);
					if (nextch == ' ' &&  FSM.slpVowel.get(ch) == null) {
						nextch = '\0';
					}
				}
			}
			// The last character is appended unless it is a space.
			if (nextch != ' ') {
				sb.append(nextch);
			}
			return sb.toString();
		}

		//same signature as BufferedWriter
		private void _write(String s)
			throws Exception
		{
			// Every write passes through here, so sofar tracks the length of the current page.
			bwText.write(s);
			sofar += s.length();
		}

		//same signature as BufferedWriter
		private void _write(char ch)
			throws Exception
		{
			bwText.write(ch);
			sofar ++;
		}

		/**
		 * Closes the current page and, unless text is null, opens the next numbered page and
		 * resets the counters.
		 */
		private void dumpPage(String text)
			throws Exception
		{
			mapdelim = ",";
			pagenum++;
			bwText.close();
			if (text != null) { //null => close last page and don't open a new one
				String path = String.format("%s/%s_page%d.%s",datadir,fn,pagenum,ext);
				bwText = IOAssistance.openWriter(path);
				versecnt = 0;
				sofar = 0;
			}
		}

		public void close()
			throws Exception
		{
			// Passing null closes the last page without opening another.
			dumpPage(null);
		}
	}
}
