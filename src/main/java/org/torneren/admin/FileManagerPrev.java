/*
 * Builds reader-facing files for a corpus of verse texts described by an XML configuration. For
 * each text it converts the source file into further encodings, splits each encoding into HTML
 * pages of linked words, and writes a page map giving the verses on each page. checkFiles reads
 * the same sources and reports unmatched lines and missing, duplicate or out-of-order verses,
 * without writing anything. A second group of methods builds, stores, pages through, transcodes
 * and searches word-frequency lists. Several calls share instance state: the verses per page in
 * pageCounts, the duplicate table, the FSM cache fsmh, and the pagination settings, which
 * updateFiles must set before any page is written.
 */
package org.torneren.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.RawDecoder;
import org.torneren.RawEncoder;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.XML;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileManagerPrev {
	/**
	 * Verses per page. It stays empty until the first createPaginatedFiles call fills it, and
	 * every later call on this object reuses these counts, so the pages of each encoding cover the
	 * same verses.
	 */
	ArrayList<Integer> pageCounts = new ArrayList<Integer>();

	/**
	 * Reused by createLinks for each verse and cleared before every use, so its content is only
	 * valid until the next call.
	 */
	StringBuilder lsb = new StringBuilder();
	String directoryName;
	XML doc;
	ResourceInputStream ris;
	/**
	 * Pagination defaults read by updateFiles; they are zero or null until it runs, and a paginate
	 * element inside an encoding can override each one for that encoding.
	 */
	int _bufferSize;
	String _eol;
	String _nameTemplate;
	/**
	 * Cache of FSM tables passed to every TransformMap and encoder lookup made through this
	 * object.
	 */
	Hashtable<String, FSM[]> fsmh;
	/**
	 * Used as a set: the keys are VerseInfo.toString() values already seen, and the value is
	 * ignored.
	 */
	Hashtable<String, String> duplicateVerse = new Hashtable<String, String>();

	boolean createAltEncodings = true;
	/**
	 * When not null, only the text with this name is processed; null selects every text, though
	 * writeWordList then writes nothing.
	 */
	String textName;
	/**
	 * Page count found by the last getWordList call.
	 */
	int totalPages;

	/**
	 * This class controls the reading and writing of text files for the corpus.
	 */
	public FileManagerPrev(String directoryName, String configFileName,
			ResourceInputStream ris, boolean createAltEncodings, String textName) throws Exception {
		// Adds the trailing slash that all the String.format paths below rely on, e.g. "data"
		// becomes "data/".
		if (!directoryName.endsWith("/")) {
			directoryName += "/";
		}
		this.directoryName = directoryName;
		this.doc = new XML(configFileName);
		this.ris = ris;
		this.createAltEncodings = createAltEncodings;
		this.textName = textName;
		fsmh = new Hashtable<String, FSM[]>();
	}

	public ArrayList<String> getTextNames() throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		NodeList texts = this.doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			names.add(name);
		}
		return names;
	}

	public void updateFiles() throws Exception {
		Node pagination = this.doc.getNode("/texts/pagination");
		// bufferSize is in kilobytes and createPaginatedFiles multiplies it by 1024, so the
		// default of 10 gives pages of about 10240 characters of verse text.
		_bufferSize = Integer.parseInt(XML.getOptionalValue(pagination, "bufferSize", "10"));
		_eol = XML.getOptionalValue(pagination, "eol", "<br/>");
		// The template receives directory, file name, page number and encoding in that order, so
		// with the defaults page 3 of file abc in deva becomes <dir>pages/abc_page3.deva.
		_nameTemplate = XML.getOptionalValue(pagination, "nameTemplate", "%spages/%s_page%d.%s");

		NodeList texts = doc.getNodeList("/texts/text");
		NodeList altEncodingsGlobal = doc.getNodeList("/texts/altEncodings/altEncoding");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			if (textName != null && !name.equals(textName)) {
				continue;
			}
			NodeList chapters = XML.getRelativeNodeList(textNode, "structure/book/chapter");
			String fileName = XML.getRelativeNode(textNode,  "fileName").getTextContent();
			String originalEncoding = XML.getRelativeNode(textNode, "originalEncoding/encoding").getTextContent();
			// The source file is <dir><fileName>.<originalEncoding>, so the encoding name doubles
			// as the file extension.
			String originalFilePath = String.format("%s%s.%s", directoryName, fileName, originalEncoding);
			Node versePattern = XML.getRelativeNode(textNode, "versePattern");

			// do the global encodings first
			for (int j=0; j<altEncodingsGlobal.getLength(); j++) {
				// Each global encoding is applied to every text, and pageCounts is never cleared
				// here, so the first encoding paginated sets the page boundaries for the ones that
				// follow.
				Node altEncodingNode = altEncodingsGlobal.item(j);
				doAltEncoding(chapters, versePattern, altEncodingNode, originalEncoding, originalFilePath, fileName);
			}

			// now do the text specific encodings
			NodeList altEncodings = XML.getRelativeNodeList(textNode, "altEncoding");
			for (int j=0; j<altEncodings.getLength(); j++) {
				Node altEncodingNode = altEncodings.item(j);
				doAltEncoding(chapters, versePattern, altEncodingNode, originalEncoding, originalFilePath, fileName);
			}
		}
	}
	/**
	 * Produces one target encoding of a text and paginates it. When the target differs from the
	 * source, each source line is cleaned by removeRedundantCharacters and parsed as a verse; only
	 * the part after the verse prefix is transformed, so the reference stays as written, and lines
	 * that do not match the verse pattern are dropped. With createAltEncodings false, only
	 * pagination runs, reading a converted file already on disk. When target and source are the
	 * same, no conversion is done and pagination reads the source file itself, since both share
	 * the same path.
	 */
	private void doAltEncoding(NodeList chapters, Node versePattern, Node altEncodingNode, String originalEncoding, String originalFilePath, String originalFileName) throws Exception {
		String targetEncoding = XML.getRelativeNode(altEncodingNode, "encoding").getTextContent();
		// Fetched before the transform map is built; the same encoder writes both the converted
		// file and the page files.
		RawEncoder encoder = FSM.getTargetEncoder(originalEncoding, targetEncoding, fsmh);

		if (!targetEncoding.equals(originalEncoding)) {
			// Map spec of the form *:source->target, e.g. *:roman->deva.
			String map = String.format("*:%s->%s", originalEncoding, targetEncoding);
			TransformMap tm = new TransformMap(map, ris, fsmh);
			RawDecoder decoder = FSM.getSourceDecoder(originalEncoding, targetEncoding, fsmh);

			String targetFilePath = String.format("%s%s.%s", directoryName, originalFileName, targetEncoding);

			if (createAltEncodings) {
				// write the file
				BufferedReader br = IOAssistance.openReader(originalFilePath, decoder);
				BufferedWriter bw = IOAssistance.openWriter(targetFilePath, encoder);

				String line = null;
				int debug = 0;

				while((line = br.readLine()) != null) {
					line = this.removeRedundantCharacters(line);
					VerseInfo vi = new VerseInfo(line, versePattern);
					if (!vi.isError) {
						line = line.substring(0, vi.textOffset) +
								WebServices.transformString(line.substring(vi.textOffset), tm);
					} else {
						line = null;
					}
					if (line != null) {
						bw.write(line);
						bw.write("\n");
					}
				}

				br.close();
				bw.close();
			}
		}

		// paginate may be absent, in which case createPaginatedFiles keeps the defaults set by
		// updateFiles.
		Node paginateNode = XML.getRelativeNode(altEncodingNode, "paginate");
		createPaginatedFiles(directoryName, originalFileName, chapters, versePattern, targetEncoding, paginateNode,
				 encoder);
	}

	/**
	 * Splits <fileName>.<targetEncoding> into page files, writing each verse through writeLine. A
	 * page ends when its verse count reaches the next entry of pageCounts, or, when pageCounts is
	 * empty, when the counted length of raw lines plus eol reaches bufferSize. Gaps in the verse
	 * numbering are filled with placeholder verses whose text is "-", so verse ids stay
	 * consecutive. A verse split over several lines (padas) is gathered in lineBuffer and written
	 * as one paragraph when the next verse begins, which may be on a later page.
	 */
	private void createPaginatedFiles(String directoryName, String fileName,
			NodeList chapters, Node versePattern, String targetEncoding, Node paginateNode, RawEncoder encoder) throws Exception {
		int debug = 0;
		duplicateVerse.clear();

		try {
			String pagemap = "";
			String delim = "";
			// One expected verse count per chapter, taken from the numVerses attribute in document
			// order across all books; vidx walks this array as chapters change.
			int[] verseCounts = new int[chapters.getLength()];
			for (int i=0; i<verseCounts.length; i++) {
				Node node = chapters.item(i);
				verseCounts[i] = Integer.parseInt(node.getAttributes().getNamedItem("numVerses").getNodeValue());
			}

			int bufferSize = _bufferSize;
			String eol = _eol;
			String nameTemplate = _nameTemplate;

			if (paginateNode != null) {
				bufferSize = Integer.parseInt(XML.getOptionalValue(paginateNode, "bufferSize", Integer.toString(_bufferSize)));
				eol = XML.getOptionalValue(paginateNode, "eol", _eol);
				nameTemplate = XML.getOptionalValue(paginateNode, "nameTemplate", _nameTemplate);
			}

			// convert the buffer size from Kb to bytes
			bufferSize *= 1024;

			String mapslp1 = null;
			TransformMap tmslp1 = null;
			// Links carry the slp1 form of each word; when the target already is slp1, tmslp1
			// stays null and words are used unchanged.
			if (!targetEncoding.equals("slp1")) {
				mapslp1 = String.format("*:%s->slp1", targetEncoding);
				tmslp1 = new TransformMap(mapslp1, ris, fsmh);
			}

			String sourceFilePath = String.format("%s%s.%s", directoryName, fileName, targetEncoding);
			// Reads the file written by doAltEncoding, or the source itself when target equals
			// source.
			BufferedReader br = IOAssistance.openReader(sourceFilePath, (encoder != null) ? new RawDecoder() : null);
			BufferedWriter bw = null;
			int pageNum = 1;
			String line = null;
			int verseID = 1;
			int currentBook = -1;
			int currentChapter = -1;
			int vidx = 0;
			// At least one chapter must be configured, or this index throws.
			int currentVerseCount = verseCounts[vidx];
			int lastVerseNumber = 0;
			String lineBuffer = "";
			VerseInfo prevvi = null;
			VerseInfo buffervi = null;

			// Decided once per call: an empty list means this call pages by size and records the
			// counts, otherwise it replays the recorded counts.
			boolean usePageCount = pageCounts.size() > 0;
			int currentPageCount = 0;
			int pageCountIndex = 0;

			// first page
			if (usePageCount) {
				currentPageCount = pageCounts.get(0);
			}

			while(true) {
				String pageFilePath = String.format(nameTemplate, directoryName, fileName, pageNum, targetEncoding);
				bw = IOAssistance.openWriter(pageFilePath, encoder);

				int length = 0;
				int numVerses = 0;
				// Checked before each line is read, so a page only closes between lines, and the
				// last line or a flushed buffer can carry a page past bufferSize.
				while((usePageCount) ? numVerses<currentPageCount : length<bufferSize) {
					debug++;
					line = br.readLine();
					if (line == null) {
						// end of file, flush the line buffer
						if (lineBuffer.length() > 0) {
							length += writeLine(bw, eol, lineBuffer, verseID, buffervi, tmslp1);
							verseID++;
							numVerses++;
						}
						break;
					}

					int missingVerses = 0;
					int missingFirstVerses = 0;
					VerseInfo vi = new VerseInfo(line, versePattern);

					// initialize tracking variables
					if (currentChapter == -1) {
						currentBook = vi.book;
						currentChapter = vi.chap;
					}

					if (!vi.isError) {
						// Worked case: the previous chapter expects 20 verses, the last one seen
						// was 18, and the new line is 2.3. Then missingVerses is 2 (placeholders
						// for verses 19 and 20 of the old chapter) and missingFirstVerses is 2
						// (verses 1 and 2 of chapter 2).
						if ((vi.book != currentBook) || (vi.chap != currentChapter)) {
							// new chapter
							if (lastVerseNumber != currentVerseCount) {
								// check for skipped verses
								missingVerses = currentVerseCount - lastVerseNumber;
							}
							if (vi.verse != 1) {
								// check for skipped verses at the beginning of a chapter
								missingFirstVerses = vi.verse-1;
							}
							// vidx moves forward one chapter per change seen in the file, so
							// verseCounts must list the chapters in file order.
							vidx++;
							currentVerseCount = verseCounts[vidx];
						} else {
							// same chapter, check for skipped verse
							if (lastVerseNumber+1 != vi.verse) {
								// E.g. last verse 3 followed by verse 6 gives 2 missing, verses 4
								// and 5.
								missingVerses = vi.verse-lastVerseNumber-1;
							}
						}
						// A buffered multi-line verse comes before the placeholders, so it is
						// written first to keep the ids in order.
						if ((missingVerses+missingFirstVerses>0) && (lineBuffer.length()>0)) {
							length += writeLine(bw, eol, lineBuffer, verseID, buffervi, tmslp1);
							verseID++;
							numVerses++;
							lineBuffer = "";
							buffervi = null;
						}

						// write placeholder for the missing verses
						for (int i=0; i<missingVerses+missingFirstVerses; i++) {
							// lastVerseNumber also advances for the new chapter's placeholders; it
							// is reset from vi.verse after the loop.
							lastVerseNumber++;
							String temp = null;
							int cc = -1;
							int cv = -1;
							int cb = -1;

							// the chapter and verse are either from the tracked chapter or the current line
							if (i < missingVerses) {
								// the tracked chapter
								cb = currentBook;
								cc = currentChapter;
								cv = lastVerseNumber;
								if ((cb == 8) && (cc == 4)) {
									cb = 8;
								}
							} else {
								// the current line
								cb = vi.book;
								cc = vi.chap;
								// Once i passes missingVerses the placeholders belong to the new
								// chapter, so cv counts 1, 2, ... from there.
								cv = i-missingVerses+1;
							}

							// A book of -1 means the verse pattern has no book level, so the
							// placeholder uses chapter.verse only.
							if (vi.book == -1) {
								temp = String.format("%d.%d \t%s", cc, cv, "-");
							} else {
								temp = String.format("%d.%d.%d \t%s", cb, cc, cv, "-");
							}
							length += temp.length() + eol.length();

							// The placeholder is parsed back through the same pattern so that
							// writeLine gets a VerseInfo with a text offset for it.
							VerseInfo tvi = new VerseInfo(temp, versePattern);
							prevvi = tvi;
							length += writeLine(bw, eol, temp, verseID, tvi, tmslp1);
							verseID++;
							numVerses++;
						}

						currentChapter = vi.chap;
						currentBook = vi.book;

						// A pada of -1 marks a line that is a whole verse; it is written at once,
						// after any gathered lines are flushed.
						if (vi.pada == -1) {
							// flush the line buffer
							if (lineBuffer.length() > 0) {
								length += writeLine(bw, eol, lineBuffer, verseID, buffervi, tmslp1);
								verseID++;
								numVerses++;
								lineBuffer = "";
								buffervi = null;
							}
							length += writeLine(bw, eol, vi.prefix(line), verseID, vi, tmslp1);
							verseID++;
							numVerses++;
						} else {
							// When prevvi.compareNoPada(vi) is negative, the gathered lines are
							// written and a new buffer starts with this line; otherwise the line
							// joins the current buffer with <br/> between lines. buffervi keeps
							// the VerseInfo of the buffer's first line, which is used to build
							// that verse's links.
							if ((prevvi != null) && (prevvi.compareNoPada(vi) < 0)) {
								// flush the line buffer
								if (lineBuffer.length() > 0) {
									length += writeLine(bw, eol, lineBuffer, verseID, buffervi, tmslp1);
									verseID++;
									numVerses++;
								}
								lineBuffer =  vi.prefix(line);
								buffervi = vi;
							} else {
								if (buffervi == null) {
									buffervi = vi;
								}
								if (lineBuffer.length() != 0) {
									lineBuffer += "<br/>";
								}
								lineBuffer += vi.prefix(line);
							}
						}
						lastVerseNumber = vi.verse;
						currentChapter = vi.chap;
						prevvi = vi;
					}
				}

				bw.close();
				// In replay mode the next recorded count sets the next page's size. After the last
				// count, one more line is read, and any text still left is an error because the
				// source no longer fits the recorded pages.
				if (usePageCount) {
					// check that we have a matching counts
					pageCountIndex++;
					if (pageCountIndex < pageCounts.size()) {
						currentPageCount = pageCounts.get(pageCountIndex);
					} else {
						// we have enough pages
						line = ((line != null) ? br.readLine() : null);
						if (line != null) {
							throw new Exception("page counts out of sync.");
						}
					}
				} else {
					// In size mode the number of verses on this page is recorded for the encodings
					// paginated after this one.
					pageCounts.add(numVerses);
				}

				// Builds the page map as a comma-separated list of verses per page, e.g. 12,9,14
				// for three pages.
				pagemap += String.format("%s%d", delim, numVerses);
				delim = ",";

				// line is null only after end of input, so the last page may hold only the flushed
				// buffer, or nothing.
				if (line == null) {
					break;
				}
				pageNum++;
			}

			// The map goes to pages/<fileName>_map.<encoding>, whatever nameTemplate says.
			String pageMapPath = String.format("%spages/%s_map.%s", directoryName, fileName, targetEncoding);
			bw = IOAssistance.openWriter(pageMapPath);
			bw.write(pagemap);
			bw.close();
			br.close();
		} catch (Exception ex) {
			debug++;
			throw ex;
		}
	}

	/**
	 * Writes one verse as linked HTML and returns the length of the raw line plus eol, not the
	 * length of the markup, so page sizes count source characters. An eol configured as the two
	 * characters backslash and n writes a real newline.
	 */
	private int writeLine(BufferedWriter bw, String eol, String line, int verseID, VerseInfo vi,
			TransformMap tmslp1 ) throws Exception {
		int length = eol.length() + line.length();
		line = this.createLinks(verseID, vi, line, tmslp1);
		bw.write(line);
		if (eol.equals("\\n")) {
			bw.write("\n");
		} else {
			bw.write(eol);
		}
		return length;
	}

	/**
	 * Returns true when vi's string form was already seen since the last clear; otherwise it
	 * records that form and returns false.
	 */
	private boolean checkForDuplicateVerse(VerseInfo vi) {
		int n = 0;
		if (duplicateVerse.containsKey(vi.toString())) {
			// duplicate verse
			vi = null;
		} else {
			duplicateVerse.put(vi.toString(), "x");
		}
		return (vi == null);
	}

	/**
	 * Renders a verse as a paragraph whose id is verseID, with the reference as a verseid span and
	 * each word as an anchor whose onclick passes the slp1 form to getWord. An error verse becomes
	 * the literal text error.
	 */
	private String createLinks(int verseID, VerseInfo vi, String line, TransformMap tm) throws Exception {
		if (vi.isError) {
			return "error";
		}
		lsb.setLength(0);
		lsb.append(String.format("<p id='%d' class='verse'>", verseID));

		int textOffset = vi.textOffset;
		int len = line.length();
		String[] words = vi.fixup(line.substring(textOffset)).split("[\\s]+");
		// The reference stops one character before textOffset, dropping the separator between
		// reference and text, so textOffset must be at least 1.
		String span = String.format("<span class='verseid'>%s</span><br/>", line.substring(0, textOffset-1));
		lsb.append(span);
		for(String w:words) {
			boolean semicolon = false;
			len = w.length();
			String originalWord = w;
			// A trailing ; or . is left out of the looked-up form but kept in the shown word; a
			// semicolon also adds a line break after the word.
			if (w.endsWith(";")) {
				w = w.substring(0, len-1);
				semicolon = true;
			} else if (w.endsWith(".")) {
				w = w.substring(0, len-1);
			}
			String slpw = w;
			if (tm != null) {
				slpw = WebServices.transformString(w, tm);
			}
			lsb.append(String.format("<a class='ml' onclick='getWord(\"%s\", this)'>%s</a> ", slpw, originalWord));
			if (semicolon) {
				lsb.append("<br/>");
			}
		}
		lsb.append("</p>");
		line = lsb.toString();
		return line;
	}

	/**
	 * Each of the three characters is dropped when the next character is the same one, or when it
	 * ends the line. So a run of three inside a line leaves one, and a run at the end of the line
	 * leaves none. Null is returned as is.
	 */
	public String removeRedundantCharacters(String line) {
		if (line == null) {
			return line;
		}
		char satlongudatta = '\u00da';
		char satlongsvarita ='\u00D9';
		char satmacron = '\u00CF';

		StringBuilder sb = new StringBuilder();
		for(int i=0; i<line.length(); i++) {
			char current = line.charAt(i);
			if (!skip(line, i, current, satlongudatta) &&
					!skip(line, i, current, satlongsvarita) &&
					!skip(line, i, current, satmacron)) {
				sb.append(current);
			}
		}
		return sb.toString();
	}
	private boolean skip(String s, int i, char current, char ch) {
		if (i == s.length()-1) {
			return (current == ch);
		} else {
			return (current == ch) && s.charAt(i+1) == ch;
		}
	}

	/**
	 * Checks each source file against its configured chapter verse counts and returns an HTML
	 * report with one finding per line, each prefixed by the source line number. The source is
	 * always decoded through a transform to roman. Any exception ends the check and is added as
	 * the last report line instead of being thrown, so the caller sees partial results.
	 */
	public String checkFiles() throws Exception {
		int currentBook = -1;
		int currentChapter = -1;
		int lastVerseNumber = 0;
		int vidx = 0;
		int currentVerseCount = 0;
		int lineNumber = 0;
		String line = "";

		StringBuilder sb = new StringBuilder();

		VerseInfo prevvi = null;
		try {
			String targetEncoding = "roman";
			NodeList texts = doc.getNodeList("/texts/text");
			for (int i=0; i<texts.getLength(); i++) {
				Node textNode = texts.item(i);
				String name = XML.getRelativeNode(textNode,  "name").getTextContent();
				// The heading is added before the name filter, so every configured text is listed
				// even when only one is checked.
				sb.append(String.format("Document: %s<br/>", name));
				if (textName != null && !name.equals(textName)) {
					continue;
				}
				// duplicates are looked for within one text
				duplicateVerse.clear();

				NodeList chapters = XML.getRelativeNodeList(textNode, "structure/book/chapter");

				int[] verseCounts = new int[chapters.getLength()];
				for (int j=0; j<verseCounts.length; j++) {
					Node node = chapters.item(j);
					verseCounts[j] = Integer.parseInt(node.getAttributes().getNamedItem("numVerses").getNodeValue());
				}

				String fileName = XML.getRelativeNode(textNode,  "fileName").getTextContent();
				String originalEncoding = XML.getRelativeNode(textNode, "originalEncoding/encoding").getTextContent();
				String originalFilePath = String.format("%s%s.%s", directoryName, fileName, originalEncoding);
				Node versePattern = XML.getRelativeNode(textNode, "versePattern");

				String map = String.format("*:%s->%s", originalEncoding, targetEncoding);
				// The map object is discarded; only the fsmh table it was given is kept and passed
				// to getSourceDecoder next.
				new TransformMap(map, ris, fsmh);
				RawDecoder decoder = FSM.getSourceDecoder(originalEncoding, targetEncoding, fsmh);

				BufferedReader br = IOAssistance.openReader(originalFilePath, decoder);

				line = null;

				currentChapter = -1;
				lastVerseNumber = 0;
				vidx = 0;
				currentVerseCount = verseCounts[vidx];
				lineNumber = 0;
				while((line = br.readLine()) != null) {
					lineNumber++;
					if (lineNumber == 50) {
						lineNumber = 50;
					}
					VerseInfo vi = new VerseInfo(line, versePattern);
					if (vi.isError) {
						// report the unmatched line
						int len = line.length();
						if (len > 40) {
							len = 40;
						}
						sb.append(String.format("%d) Unmatched line: %s ...<br/>", lineNumber, line.substring(0, len)));
					} else {
						// check for missing verses
						int missingVerses = 0;
						int missingFirstVerses = 0;
						if (currentChapter == -1) {
							currentBook = vi.book;
							currentChapter = vi.chap;
						}

						if ((vi.book != currentBook) || (vi.chap != currentChapter)) {
							// new chapter
							if (lastVerseNumber != currentVerseCount) {
								// check for skipped verses
								missingVerses = currentVerseCount - lastVerseNumber;
							}
							if (vi.verse != 1) {
								// check for skipped verses at the beginning of a chapter
								missingFirstVerses = vi.verse-1;
							}
							vidx++;
							currentVerseCount = verseCounts[vidx];
						} else {
							// same chapter, check for skipped verse
							if (lastVerseNumber+1 != vi.verse) {
								missingVerses = vi.verse-lastVerseNumber-1;
							}
						}

						// report the missing verses
						int errorCount = 0;
						// Uses the same gap arithmetic as createPaginatedFiles, but reports each
						// gap instead of filling it. The first five are listed, the sixth prints a
						// count of the rest, and later ones are silent, except duplicates, which
						// are always listed.
						for (int j=0; j<missingVerses+missingFirstVerses; j++) {
							lastVerseNumber++;
							String temp = null;
							int cc = -1;
							int cv = -1;
							int cb = -1;

							// the chapter and verse are either from the tracked chapter or the current line
							if (j < missingVerses) {
								// the tracked chapter
								cb = currentBook;
								cc = currentChapter;
								cv = lastVerseNumber;
							} else {
								// the current line
								cb = vi.book;
								cc = vi.chap;
								cv = j-missingVerses+1;
							}
							if (vi.book == -1) {
								temp = String.format("%d.%d\t%s", cc, cv, "Missing");
							} else {
								temp = String.format("%d.%d.%d\t%s", cb, cc, cv, "Missing");
							}
							VerseInfo tvi = new VerseInfo(temp, versePattern);
							// check for duplicate
							if (this.checkForDuplicateVerse(tvi)) {
								sb.append(String.format("%d) %s: missing, duplicate<br/>", lineNumber, tvi.toString()));
							} else if (errorCount < 5) {
								sb.append(String.format("%d) %s: missing<br/>", lineNumber, tvi.toString()));
							} else if (errorCount == 5) {
								sb.append(String.format("%d) %d more...<br/>", lineNumber, missingVerses-errorCount-1));
							}
							errorCount++;
							prevvi = tvi;

						}

						// Lines with a pada of 2 or more are not checked for duplicates.
						if (vi.pada < 2) {
							if (this.checkForDuplicateVerse(vi)) {
								// duplicate verse
								sb.append(String.format("%d) duplicate: %s<br/>", lineNumber, vi.toString()));
							}
						}

						lastVerseNumber = vi.verse;
						currentChapter = vi.chap;
						currentBook = vi.book;

						if (prevvi != null) {
							// must be in order
							int rc = prevvi.compare(vi);
							// When compare returns zero or more, prevvi does not sort before vi,
							// and the pair is reported as out of order.
							if (rc >= 0) {
								sb.append(String.format("%d) %s should be before %s", lineNumber, prevvi.toString(), vi.toString()));
							}
						}
						prevvi = vi;
					}
				}
			}
		} catch (Exception ex) {
			sb.append(String.format("%d) Exception: %s", lineNumber, ex.getMessage()));
		}
		return sb.toString();
	}

	/**
	 * Counts the words in <fileName>.roman for each selected text, splitting the verse text on
	 * commas, semicolons, periods and whitespace. The results of all selected texts go into one
	 * list, which is re-sorted after each text.
	 */
	public ArrayList<WordInfo> createWordList() throws Exception {
		ArrayList<WordInfo> wordInfos = new ArrayList<WordInfo>();
		NodeList texts = doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			if (textName != null && !name.equals(textName)) {
				continue;
			}

			String fileName = XML.getRelativeNode(textNode,  "fileName").getTextContent();
			String originalEncoding = "roman";
			String originalFilePath = String.format("%s%s.%s", directoryName, fileName, originalEncoding);
			Node versePattern = XML.getRelativeNode(textNode, "versePattern");

			Hashtable<String, Integer> h = new Hashtable<String, Integer>();
			BufferedReader br = IOAssistance.openReader(originalFilePath);

			String line;

			while((line = br.readLine()) != null) {
				VerseInfo vi = new VerseInfo(line, versePattern);
				String[] words = vi.text.split("[,;.\\s]+");
				for(String word:words) {
					if (!h.containsKey(word)) {
						h.put(word,  1);
					} else {
						h.put(word, h.get(word)+1);
					}
				}
			}

			Enumeration<String> en = h.keys();
			while(en.hasMoreElements()) {
				String word = en.nextElement();
				wordInfos.add(new WordInfo(word, h.get(word)));
			}

			WordInfo comp = new WordInfo();
			// Collections.sort is stable, so sorting by word first and then by the other WordInfo
			// ordering leaves ties in word order. sortByWord is static, so the setting applies to
			// every WordInfo comparison while it is set.
			WordInfo.sortByWord = true;
			Collections.sort(wordInfos, comp);
			WordInfo.sortByWord = false;
			Collections.sort(wordInfos,  comp);
		}
		return wordInfos;
	}

	public void writeWordList(String wordList) throws Exception {
		// get the filename
		NodeList texts = doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			// Only the text named by textName is written, and its name is used unchanged in the
			// path, whereas getWordList replaces spaces with underscores.
			if (name.equals(this.textName)) {
				String filePath = String.format("%spages/wordlists/%s.html", directoryName, name);
				BufferedWriter bw = IOAssistance.openWriter(filePath, Charset.forName("UTF-8"));
				bw.write(wordList);
				bw.close();
			}
		}
		return;
	}

	/**
	 * Returns the lines of one page of the stored word list of the first selected text.
	 * currentPage 0 means page 1 and also counts all pages by reading to the end of the file. Any
	 * other value starts the page count from the totalPages given and stops reading at the page's
	 * last line.
	 */
	public String getWordList(int currentPage, int totalPages, int wordsPerPage, String suffix) throws Exception {
		StringBuilder sb = new StringBuilder();

		boolean computeNumPages = false;

		if (currentPage == 0) {
			currentPage = 1;
			computeNumPages = true;
			this.totalPages = 0;
		} else {
			this.totalPages = totalPages;
		}

		NodeList texts = doc.getNodeList("/texts/text");

		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			if (textName != null && !name.equals(textName)) {
				continue;
			}
			String filePath = String.format("%spages/wordlists/%s.html", directoryName, name.replace(" ",  "_"));
			BufferedReader br = IOAssistance.openReader(filePath + suffix);
			String line = null;
			int lineNumber = 0;
			int firstLine = (currentPage-1) * wordsPerPage;
			int lastLine = firstLine + wordsPerPage-1;
			do {
				if ((line = br.readLine()) == null) {
					break;
				}
				if ((lineNumber % wordsPerPage) == 0) {
					this.totalPages++;
				}
				lineNumber++;
				if (lineNumber >= firstLine && lineNumber <= lastLine) {
					sb.append(line);
					sb.append("\n");
				}
				// keep reading past the page only when counting the pages
			} while (lineNumber != lastLine || computeNumPages);
			br.close();
			// Only the first selected text is read.
			break;
		}
		return sb.toString();
	}

	/**
	 * Returns each line of texts/<name>.roman that holds word as a whole word, as a paragraph with
	 * the first match shown in red. For words starting with a, a second pattern also finds an
	 * apostrophe followed by the rest of the word; that match has the same length as word, so the
	 * same substring bounds cut it out. Only the first selected text is searched.
	 */
	public String findVerses(String word) throws Exception {
		StringBuilder sb = new StringBuilder();
		NodeList texts = doc.getNodeList("/texts/text");
		// Pattern.quote makes the word literal inside the \b word boundaries.
		Regex regex = new Regex("", String.format("\\b%s\\b", Pattern.quote(word)));
		Regex regex2 = null;
		// An empty word throws here.
		if (word.charAt(0) == 'a') {
			regex2 = new Regex("", String.format("'%s\\b", Pattern.quote(word.substring(1))));
		}

		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			if (textName != null && !name.equals(textName)) {
				continue;
			}
			String filePath = String.format("%stexts/%s.roman", directoryName, name);
			BufferedReader br = IOAssistance.openReader(filePath);
			String line = null;

			while((line = br.readLine()) != null) {
				regex.reset(line);
				int ofs = -1;
				if (regex.find()) {
					ofs = regex.getOffset(0);
				} else if (regex2 != null) {
					regex2.reset(line);
					if (regex2.find()) {
						ofs = regex2.getOffset(0);
					}
				}
				if (ofs != -1) {
					// The shown word is escaped for HTML, while the surrounding text is written as
					// read.
					sb.append(String.format("<p>%s<span style='color:red'>%s</span>%s</p>", line.substring(0, ofs), escapeHtml(word),
							line.substring(ofs + word.length())));
				}
			}
			br.close();
			break;
		}
		return sb.toString();
	}

	private static String escapeHtml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * For every text, rewrites its word-list file into three files, one per encoding, each line
	 * holding the frequency, a tab and the word. Roman words are copied and the others
	 * transformed. Any line not of the form digits, whitespace, <a>word</a> stops the run with an
	 * exception naming the file and the line. This method uses its own FSM cache, separate from
	 * fsmh.
	 */
	public void transformWordLists(ResourceInputStream ris) throws Exception {
		NodeList texts = doc.getNodeList("/texts/text");
		Hashtable<String, FSM[]> _fsmh = new Hashtable<String, FSM[]>();

		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,  "name").getTextContent();
			String filePath = String.format("%spages/wordlists/%s.html", directoryName, name);
			for(String encoding:new String[] { "slp1", "roman", "deva"}) {
				// create the transform
				String map = String.format("*:roman->%s;", encoding);
				BufferedReader br = IOAssistance.openReader(filePath);
				String outputPath = String.format("%spages/wordlists/%s.%s", directoryName, name, encoding);
				BufferedWriter bw = IOAssistance.openWriter(outputPath, Charset.forName("UTF-8"));

				String line = null;
				while((line = br.readLine()) != null) {
					String frequency = null;
					String word = null;
					// Group 1 is the frequency and group 2 the word, which may not contain a
					// backslash.
					Regex re = new Regex(line, "^(\\d+)\\s+<a>([^\\\\]*)</a>");
					if (re.find()) {
						frequency = re.getGroup(1);
						word = re.getGroup(2);
					} else {
						throw new Exception(String.format("Unexpected pattern in %s: %s", filePath, line));
					}
					try {
						String result = word;
						if (!encoding.equals("roman")) {
							// A new map is built for every word; only the _fsmh table is shared
							// between them.
							TransformMap tm = new TransformMap(map, ris, _fsmh);
							result = WebServices.transformString(word, tm);
						}
						bw.write(String.format("%s\t%s\n", frequency, result));
					} catch (Exception ex) {
						String lastError = ex.getMessage();
						throw new Exception(lastError);
					}
				}
				bw.close();
				br.close();
			}
		}
	}

	/**
	 * Only meaningful after getWordList has run.
	 */
	public int getTotalPages() {
		return this.totalPages;
	}
}
