/*
 * Sends each sentence to a parser URL built from the configuration, or reads saved parser pages
 * instead, and scrapes the returned HTML into SentenceSolutions of padas, stems and roots. It then
 * renders those solutions into an HTML page from templates. doScreenScrape drives the run: it
 * loads the templates, reads sentences from a TestInput, keeps those inside the extraction's
 * ranges, and for each one calls skipHeader, getSolutions and generatePage. In batch mode
 * (writeToFileSystem true) each sentence gets its own huet, debug and result files plus an index
 * entry; in single-sentence mode the scraped page stays in sbhuet and mergedHTML for getHuet and
 * getHTML. The writers fhuet, fdebug and finterface are fields shared by these methods, so they
 * must be opened for a sentence before getSolutions writes to them.
 */
package org.torneren.huet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.TextFormatter;

public class ScreenScraper {
	private Configuration config;
	
	/**
	 * Progress markers for the console, reset at the start of each getSolutions call and blanked
	 * after their first print, so each sentence prints at most one '*' and one '+'.
	 */
	private String flagMultipleStems = "*";
    private String flagUnknownPada = "+";
    
	private String inflectionFormat;
	private String displayEncoding;
	private String inputEncoding;
	
	private String indexFile;
	private String indexFileSupp;
	private String debugFile = "debug.html";
	private String errorFile = "errors.txt";
	private String localResultFile;
	private String localHuetFile;
	/**
	 * Morphology tags that mapMorphid could not map, used as a set (every value is true); entries
	 * accumulate over every sentence this instance processes.
	 */
	private Hashtable<String, Boolean> notMapped = new Hashtable<String, Boolean>();
	/**
	 * Copy of the scraped parser page in single-sentence mode, emptied before each sentence.
	 */
	private StringBuilder sbhuet = new StringBuilder();
	/**
	 * One HTML index line per sentence; sbindexSupp gets one letter per sentence in the same
	 * order, 'u' for a parsed sentence and 'e' for a failed one.
	 */
	private StringBuilder sbindex = new StringBuilder();
	private StringBuilder sbindexSupp = new StringBuilder();
	private FileWriter fdebug;
	private BufferedWriter ferror;
    private BufferedWriter finterface;
    private FileWriter fhuet;
    
	private String indexTemplate;
	private String inflectionTable;
	private String pageTemplate;
	private String errorPageTemplate;
	private String textParameter;
	
	private String mergedHTML;
	private String programDirectory;
	private String sentenceToParse;
	private int sentenceNumber = 0;
	private String encoding;
	private boolean writeToFileSystem = true;
	/**
	 * Count of lines passed through writeLine for the current sentence; reset by getSolutions and
	 * printed in error messages.
	 */
	private int lineNumber = 0;
	private int numSolutions = 0;
	private int linkNumber = 0;
	private Extraction extraction;
	private Hashtable<Integer, Boolean> errorReported = new Hashtable<Integer, Boolean>();
	private String corpus;
	/**
	 * Extra query text appended to the parser URL: empty, or "&cpts=value" as built by setCpts.
	 */
	private String cpts = "";
	
	/**
	 * Batch constructor: programDirectory stays null, so templates resolve against the working
	 * directory, and sentenceNumber 0 makes doScreenScrape count sentences itself and apply the
	 * extraction's ranges.
	 */
	public ScreenScraper(Configuration config) {
		this.config = config;
		writeToFileSystem = true;
	}
	
	/**
	 * The batch run, from the folder that holds the templates and transcoders:
	 * ScreenScraper configFile extractionsFile extractionName
	 */
	public static void main(String[] args) throws Exception {
		// The static settings of Utils and PadaStemRoot are assigned before the configuration is
		// built and the scrape runs, so later code that reads them sees these values.
		Utils.transcoderDirectory = "transcoders";
		Utils.templateDirectory = ".";
		Configuration config = new Configuration(args[0], ".");
		Extraction extraction = new Extractions(args[1]).getExtraction(args[2]);
		PadaStemRoot.targetEncoding = extraction.displayEncoding;
		new ScreenScraper(config).doScreenScrape(extraction);
	}
	
	/**
	 * Single-sentence mode: nothing is written to disk, every sentence read gets the given
	 * sentenceNumber, and encoding becomes the input type when doScreenScrape receives no
	 * extraction.
	 */
	public ScreenScraper(Configuration config, String sentence, int sentenceNumber, int numSolutions, String encoding, int linkNumber) { // single sentence use
		this.config = config;
		this.programDirectory = config.programDirectory;
		this.sentenceToParse = sentence;
		this.sentenceNumber = sentenceNumber;
		this.numSolutions = numSolutions;
		this.encoding = encoding;
		this.linkNumber = linkNumber;
		this.writeToFileSystem = false;
	}
	
	public void setCorpus(String corpus) {
		this.corpus = corpus;
	}
	
	/**
	 * Null gives no extra parameter; otherwise, for example, "abc" becomes "&cpts=abc", appended
	 * to the parser URL as is.
	 */
	public void setCpts(String cpts) {
		if (cpts == null) {
			cpts = "";
		} else {
			cpts = String.format("&cpts=%s", cpts);
		}
		this.cpts = cpts;
	}
	
	/**
	 * Copies the keys of notMapped into a list and sorts it, so each unmapped tag appears once, in
	 * sorted order.
	 */
	public ArrayList<String> getNotMapped() {
		Enumeration<String> en = notMapped.keys();
		ArrayList<String> notMappedList = new ArrayList<String>();
		while (en.hasMoreElements()) {
			notMappedList.add(en.nextElement());
		}
		Collections.sort(notMappedList);
		return notMappedList;
	}
	
	public String getHTML() {
		return mergedHTML;
	}
	
	public String getHuet() {
		return sbhuet.toString();
	}
	
	private BufferedReader readHuet(String filename) throws Exception {
		return IOAssistance.openReader(filename);
	}
	
	/**
	 * The stream is decoded with the platform default charset, since no charset is passed to
	 * InputStreamReader.
	 */
	private BufferedReader read(String url) throws Exception {
		return new BufferedReader(new InputStreamReader(new URL(url).openStream()));
	}
	
	/**
	 * Only files ending in .html are removed; indexSupp.txt and any other files stay.
	 */
	private void deleteFilesInOutputDirectory() {
		File dir = new File(config.outputDirectory);
		File[] files = dir.listFiles();
		
		for (File file : files) {
			if (file.getName().endsWith(".html")) {
				file.delete();
			}
		}
	}

    public void setDisplayEncoding(String displayEncoding) {
    	this.displayEncoding = displayEncoding;
	}
    
    public void setInputEncoding(String inputEncoding) {
    	this.inputEncoding = inputEncoding;
	}
	
    public void setInflectionFormat(String inflectionFormat) {
    	this.inflectionFormat = inflectionFormat;
	}
	
	/**
	 * Extraction settings override the setters, and any setting still missing defaults to SL
	 * inflections, slp1 display and SL input. With a non-null extraction the input is always read
	 * as SL from extraction.directory/extraction.filename. Each sentence is then cleaned, checked,
	 * fetched and scraped, and in batch mode its page, index line and status letter are written.
	 */
	public void doScreenScrape(Extraction extraction) throws Exception {
		this.extraction = extraction;
		if (extraction != null) {
			this.inflectionFormat = extraction.inflectionFormat;
			this.displayEncoding = extraction.displayEncoding;
			this.inputEncoding = extraction.inputEncoding;
		}
		
		// Batch mode dereferences extraction here, so it needs a non-null extraction.
		if (writeToFileSystem) {
			System.out.format("Processing %s sentences of %s starting at sentence %s.\n%d solutions of each sentence will be used.\n", 
					extraction.getSentenceCount(), config.inputDirectory, extraction.getFirstSentenceIdentifier(), extraction.numSolutions);
			indexFile = String.format("%s/index.html", config.outputDirectory);
			indexFileSupp = String.format("%s/indexSupp.txt", config.outputDirectory);
       		// errors.txt is opened relative to the working directory, not the output directory;
       		// old pages are deleted before any new page is written.
       		ferror = IOAssistance.openWriter(errorFile);
			deleteFilesInOutputDirectory();
		}
		
		
		String inflectionTableFile = null;
		String errorTemplateFile = null;
		String templateFile = null;
		String indexTemplateFile = null;
		if (inflectionFormat == null) {
			inflectionFormat = "SL";
		}
		if (displayEncoding == null) {
			displayEncoding = "slp1";
		}
		if (inputEncoding == null) {
			inputEncoding = "SL";
		}
		
		// programDirectory is set only by the single-sentence constructor. The inflection table
		// name embeds the format, so SL gives inflectionsSL.html.
		if (programDirectory != null) {
			errorTemplateFile = String.format("%s/errorTemplate.html", programDirectory);
			templateFile = String.format("%s/template.txt", programDirectory);
			indexTemplateFile = String.format("%s/indexTemplate.html", programDirectory);
			inflectionTableFile = String.format("%s/inflections%s.html", programDirectory, inflectionFormat);
		} else {
			errorTemplateFile = "errorTemplate.html";
			templateFile = "template.txt";
			indexTemplateFile = "indexTemplate.html";
			inflectionTableFile = String.format("inflections%s.html", inflectionFormat);
		}
		
		errorPageTemplate = IOAssistance.readEntireFile(errorTemplateFile);
		pageTemplate = IOAssistance.readEntireFile(templateFile);
		indexTemplate = IOAssistance.readEntireFile(indexTemplateFile);
		inflectionTable = IOAssistance.readEntireFile(inflectionTableFile);
		
		String inputType = null;
		String inputFile = null;
		
		if (extraction != null) {
			inputType = "SL";
			inputFile = String.format("%s/%s", extraction.directory, extraction.filename);
		} else {
			inputType = encoding;
		} 
		
		// UnitTest input parses an XML solutions file through SolutionsXML instead of reading
		// parser HTML; in batch mode it writes sentence1.html and returns.
		if (inputType.equals("UnitTest")) {
			SentenceSolutions ss = getSolutions(inputFile);
			mergedHTML = generatePage(1, "http://localhost/unittest", ss, 0);
			if (writeToFileSystem) {
				localResultFile = String.format("%s/sentence%d.html", config.outputDirectory, 1);
				finterface = IOAssistance.openWriter(localResultFile);
				finterface.write(mergedHTML);
				finterface.close();
				return;
			}
		}
		
		
		TestInput test = null;
		// A fixed sentence yields a one-sentence TestInput; otherwise sentences come from the
		// input file in the given type.
		if (sentenceToParse == null) {
			test = new TestInput(inputFile, inputType);
		} else {
			test = new TestInput(sentenceToParse);
		}
		test.open();
		String html = "";
		String sentence = "";
		int counter = 0;
		
		// Range selection: while seekFirst is set, sentences are skipped until the current range's
		// start matches. A sentence matching a range end is still processed, and then the next
		// range is sought, or working turns false after the last range. next() is evaluated before
		// working is tested, so one more sentence is read but not processed.
		boolean seekFirst = true;
		int rangeNumber = 0;
		Range currentRange = null;
		if (extraction != null) {
			currentRange = extraction.ranges.get(rangeNumber);
			numSolutions = extraction.numSolutions;
		}
		boolean working = true;
		while ((sentence = test.next()) != null && working) {
			// A fixed sentenceNumber turns off both counting and range selection; every sentence
			// gets that number.
			if (sentenceNumber != 0) {
				counter = sentenceNumber;
			} else {
				counter++;
				
				if (seekFirst) {
					if (currentRange.isStart(sentence, counter)) {
						seekFirst = false;
					} else {
						continue;
					}
				} 
				
				if (currentRange.isEnd(sentence, counter)) {
					rangeNumber++;
					if (rangeNumber == extraction.ranges.size()) {
						working = false;
					} else {
						currentRange = extraction.ranges.get(rangeNumber);
						seekFirst = true;
					}
				}
			}
			
			
			// Clears PadaStemRoot's static state before each sentence, so nothing from the
			// previous sentence is carried into this one.
			PadaStemRoot.clear();
			
			// textParameter keeps the cleaned text, which getSolutions converts to Devanagari and
			// generatePage puts on the page.
			sentence = fixup(sentence, inputType, extraction != null ? extraction.removeRE : "");
			textParameter = sentence;
			
			if (writeToFileSystem) {
				// Each sentence gets its own huetN.html and sentenceN.html named by counter;
				// debug.html is reopened without appending and so is overwritten for each
				// sentence.
				localHuetFile = String.format("%s/huet%d.html", config.outputDirectory, counter);
				fhuet = new FileWriter(localHuetFile);
				fdebug = new FileWriter(debugFile);
				localResultFile = String.format("%s/sentence%d.html", config.outputDirectory, counter);
				finterface = IOAssistance.openWriter(localResultFile);
			} else {
				sbhuet.setLength(0);
			}
			
			// A sentence that fails check_syn gets no parser call and no index entry, but its
			// files are still created and closed below.
			boolean isValid = check_syn(sentence);
			if (isValid) {
				int dandInd = html.indexOf("|");
				String toUse = html;
				if (dandInd != -1) {
					toUse = html.substring(0, html.indexOf("|")).trim();
				}
				// Any @@@ in the configured URL is replaced by the sentence words joined with '+',
				// with apostrophes written as %27; for example "rAmaH vanam" becomes
				// "rAmaH+vanam".
				String url = String.format("%s%s", config.getURLcgi(Constants.OS), config.gerard.parameters.toString());
				
				
				StringBuilder sb = new StringBuilder();
				String[] tmp = sentence.trim().split(" ");
				String delim = "";
				
				for (int i=0; i<tmp.length; i++) {
					sb.append(String.format("%s%s", delim, tmp[i].replaceAll("'", "%27")));
					delim = "+";
				}
				url = url.replace("@@@", sb.toString());
				url = url+cpts;
				
				BufferedReader reader = null;
				try {
					// numSolutions 0 skips parsing entirely; in batch mode the index entry is
					// still written and sentenceN.html receives only the closing tags.
					if (numSolutions > 0) {
						// With a huetDirectory, the saved page huetN.html is read instead of
						// calling the parser; the directory is concatenated directly, so it needs
						// its trailing separator.
						if (extraction != null && extraction.huetDirectory != null) {
							reader = readHuet(String.format("%shuet%d.html", extraction.huetDirectory, counter));
						} else {
							reader = read(url);
						}
		
						// skipHeader copies the page up to and including the header marker line,
						// so getSolutions starts reading just after it.
						skipHeader(reader);
		
						SentenceSolutions ss = getSolutions(reader, numSolutions, counter);
						mergedHTML = generatePage(counter, url, ss, linkNumber);
						reader.close();
					} 
					
					if (writeToFileSystem) {
						if (numSolutions > 0) {
							finterface.write(mergedHTML);
						}
						// The index link text uses '+' for spaces and drops '*'. linkNumber is
						// post-incremented for each index link and error page, so each one gets
						// its own number.
						String s = sentence.trim().replaceAll(" ", "+");
						s = s.replaceAll("\\*", ""); 
						
						// index entry linking the sentence to the graph interface
						sbindex.append(String.format("%d <a target='SH' href=\"http://localhost/cgi-bin/SKT/sktgraph?lex=MW&cache=t&st=t&us=f&cp=t&t=SL&topic=&mode=g&corpus=%s&sentenceNumber=%d&linkNumber=%d&text=%s\">%s</a><br/>\n", 
								counter, escapeHtml(corpus), counter, linkNumber++, escapeHtml(s), escapeHtml(sentence)));
						sbindexSupp.append("u");

						System.out.format("%d ", counter);
						// Solution.dups is cleared at the start of getSolutions, so what is
						// printed here belongs to this sentence only.
						if (Solution.dups.size() == 0) {
							System.out.println("OK");
						} else {
							System.out.println("Duplicate pada/stem/root(s) found:");
							Enumeration<String> en = Solution.dups.keys();
							while (en.hasMoreElements()) {
								System.out.format("\t%s\n", en.nextElement());
							}
						}
						
					}
					
				} catch (Exception e) {
					// Any failure, including the illegal transliteration and unsolvable chunk
					// cases thrown by getSolutions, fills errorPageTemplate in this order:
					// message, sentence, solution count, sentence number, link number and the
					// three settings. In batch mode it also writes an error line and a red index
					// entry tagged 'e'.
					System.out.format("%dx. %s (at lineNumber=%d)\n", counter, e.getMessage(), lineNumber);
					mergedHTML = String.format(errorPageTemplate, escapeHtml(e.getMessage()), escapeHtml(sentence), numSolutions, counter, linkNumber++, escapeHtml(displayEncoding), escapeHtml(inflectionFormat), escapeHtml(inputEncoding));
					
					if (writeToFileSystem) {
						ferror.write(String.format("%d. %s in [%s]\n", counter, e.getMessage(), sentence));
						finterface.write(mergedHTML);
						sbindex.append(String.format("%d. <a target='sentence' name='s%d' href='SaveTagging?command=loadSolution&sentenceNumber=%d'><span style='color:red'>%s</span></a><br/>\n", 
								counter, counter, counter, escapeHtml(sentence)));
						sbindexSupp.append("e");
					}
					// The reader is closed here only if it was opened before the failure.
					if (reader != null) {
						reader.close();
					} else {
						System.out.println("reader.close() failed.");
					}
					
				}
				// Both the normal page and the error page are ended with the closing body and html
				// tags.
				if (writeToFileSystem) {
					finterface.write("</body></html>");
					finterface.close();
				}
			}
			if (writeToFileSystem) {
				// the sentence's writers are closed whatever became of it
				fhuet.close();
				fdebug.close();
				finterface.close();
			}
		}
		test.close();
		
		// The index is written only after all sentences are done, with the collected entries put
		// into indexTemplate's format specifier.
		if (writeToFileSystem) {

			ferror.close();
			BufferedWriter findex = IOAssistance.openWriter(indexFile);
			findex.write(String.format(indexTemplate, sbindex.toString()));
			findex.close();
			
			BufferedWriter findexSupp = IOAssistance.openWriter(indexFileSupp);
			findexSupp.write(sbindexSupp.toString());
			findexSupp.close();
		}
	}

	/**
	 * Escapes the five HTML-special characters; for example a'b becomes a&#39;b. A null text is
	 * returned as null, which String.format then prints as "null".
	 */
	private String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String fixupURL(String line) {
		line = line.replaceAll("\"/cgi-bin/SKT/", "\"http://localhost/cgi-bin/SKT/");
		return line.replaceAll("\"/SKT", "\"http://localhost/SKT");

	}

	private SentenceSolutions getSolutions(String xmlfile) throws Exception {
			SolutionsXML parser = new SolutionsXML(xmlfile);
			return parser.getSentenceSolutions();
	}
	
	/**
	 * Copies one scraped line to the huet output with its links made absolute and returns the
	 * incremented count. In batch mode the debug file also gets the raw line numbered, so a count
	 * of 4 writes "5. line" and returns 5.
	 */
	private int writeLine(String line, int lineNumber) throws Exception {
		String s = fixupURL(String.format("%s\n", line));
		if (writeToFileSystem) {
			fhuet.write(s);
			fdebug.write(String.format("%d. %s\n", ++lineNumber, line));
		} else {
			sbhuet.append(s);
			lineNumber++;
		}
		return lineNumber;
	}
	
	/**
	 * SH keeps the tag, while SL and UH look it up in the configuration's tables. An unmapped tag,
	 * or any other format, is recorded untrimmed in notMapped and returned in brackets, such as
	 * [xyz]. UH results are transcoded from slp1 when another display encoding is set.
	 */
	private String mapMorphid(String morphid) {
		String target = null;
		if (inflectionFormat.equals("SH")) {
			target = morphid.trim(); 
		} else if (inflectionFormat.equals("SL")) {
			target = config.tagMapSHtoSL.get(morphid.trim());
		} else if (inflectionFormat.equals("UH")) {
			target = config.tagMapSHtoUH.get(morphid.trim());
		}
		if (target == null) {
			notMapped.put(morphid, true);
			return String.format("[%s]", morphid);
		} 
		if (inflectionFormat.equals("UH") && !displayEncoding.equals("slp1")) {
			target = Utils.convertWithPassThrough(target, "slp1", displayEncoding);
		}
		
		return target;
	}
	
	/**
	 * Scans the parser's page line by line as a state machine: first the Roman line, then the
	 * Devanagari line, then solution markers and pada lines starting with '['. Each line reached
	 * is copied through writeLine. Scanning stops once numSolutions solutions have been collected,
	 * leaving the rest of the page unread.
	 */
	private SentenceSolutions getSolutions(BufferedReader reader, int numSolutions, int counter) throws Exception {
		lineNumber = 0;
		boolean foundRoman = false;
		boolean foundDeva = false;
		SentenceSolutions ss = new SentenceSolutions();
		Solution currentSolution = null;
		Pada currentPada = null;
		PadaStemRoot currentPadaStemRoot = null;
		Solution.dups.clear();
		
		String line = reader.readLine();
		flagMultipleStems = "*";
	    flagUnknownPada = "+";
		while (line != null) {
			
			// The summary line is tested before the state checks, so it is rewritten wherever it
			// appears.
			if (line.contains("Summary of Solutions")) {
				line = line.replace("/cgi-bin/SKT/sktgraph", "http://localhost/cgi-bin/SKT/sktgraph");
			} else if (! foundRoman) {
				// An illegal transliteration notice before the Roman line closes the sentence's
				// huet and debug writers and throws, ending the scrape of this sentence.
				if (line.contains("Illegal transliteration")) {
					if (writeToFileSystem) {
						fhuet.close();
						fdebug.close();
					}
					throw new Exception("Illegal transliteration");
				}
				Constants.reRoman.reset(line);
				if (Constants.reRoman.find()) {
					foundRoman = true;
					// ss.roman is built by converting the input text to Devanagari, not from the
					// matched line.
					ss.roman = Utils.convertToDevanagari(textParameter);
				}
			} else if (! foundDeva) {
				Constants.reDeva.reset(line);
				if (Constants.reDeva.find()) {
					foundDeva = true;
					ss.deva = Constants.reDeva.getGroup(1);
				}
			} else if (line.charAt(0) == '[') {
				Constants.rePadaColor.reset(line);
				if (Constants.rePadaColor.find()) {
					String prefix = "";
					lineNumber = writeLine(line, lineNumber);
					if (lineNumber == 42) {
						lineNumber = 42;
					}
					// The pada line is written here because the loop goes on to read the stem line
					// itself; that stem line is written at the end of the loop.
					line = reader.readLine(); // next line contains the stem information
					
					Constants.reStemInfo.reset(line);
					Constants.reSandhi.reset(line);
					String sandhi = "";
					if (Constants.reSandhi.find()) {
						sandhi = Constants.reSandhi.getGroup(1);
					}
					// Groups 1 and 2 of rePadaColor give the offset and pada text; group 3 gives
					// the color assigned to each stem below.
					currentPada = new Pada();
					currentPada.offset = Integer.parseInt(Constants.rePadaColor.getGroup(1));
					currentPada.pada = prefix+Constants.rePadaColor.getGroup(2);
					currentPada.sandhi = sandhi;
					
					boolean hasStemInfo = false;
					Stem currentStem = null;
					// Each stem-info match adds one PadaStemRoot sharing this Pada to the current
					// solution; currentSolution is dereferenced, so a solution marker must have
					// been seen first.
					while (Constants.reStemInfo.find()) {
						hasStemInfo = true;
						currentPadaStemRoot = new PadaStemRoot();
						currentSolution.wordstems.add(currentPadaStemRoot);
						currentPadaStemRoot.pada = currentPada;
						Regex re = Constants.reStemInfoDetails; // shorter name for use here
						
						String stemInfo = Constants.reStemInfo.getGroup(1);
						re.reset(stemInfo);
						if (re.find()) {
							// Tags are split on '|', mapped and added only if not already present,
							// so "a|b|a" gives two entries.
							String[] morphids = re.getGroup(1).split("\\|");
							for (String morphid: morphids) {
								if (!currentPadaStemRoot.morphids.contains(mapMorphid(morphid))) {
									currentPadaStemRoot.morphids.add(mapMorphid(morphid));
								}
							}
							
							currentStem = new Stem();
							currentPadaStemRoot.stem = currentStem;
							currentPada.stems.add(currentStem);
							boolean doStem = true;

							// restrict to the stem part, then look for multiple stems joined by '-'
							if (re.getGroup(4) != null ) {
								// Offsets are relative to stemInfo, which re was reset on; without
								// group 4 the stem part runs to the end.
								stemInfo = stemInfo.substring(re.getOffset(3), re.getOffset(4));
							} else {
								stemInfo = stemInfo.substring(re.getOffset(3));
							}
							// Stems joined by '-' are collected, rejoined with '-' and shown in
							// red, and doStem is cleared so the plain group-3 stem is not used.
							if (stemInfo.contains("-")) {
								Constants.reMultipleStems.reset("<i>" + stemInfo);
								
								StringBuilder sb = new StringBuilder();
								String delim = "";
								while (Constants.reMultipleStems.find()) {
									doStem = false;
									sb.append(String.format("%s%s", delim, Constants.reMultipleStems.getGroup(1)));
									delim = "-";
								}
								if (sb.length() > 0) {
									System.out.print(flagMultipleStems);
									flagMultipleStems = "";
									currentStem.stem = String.format("<span style='color:red'>%s</span>", sb.toString());
									currentStem.color = Constants.rePadaColor.getGroup(3);
								}
							}
							
							if (doStem) {
								currentStem.stem = re.getGroup(3);
								currentStem.color = Constants.rePadaColor.getGroup(3);
								if (re.getGroup(2) != null) {
									currentStem.stemLink = re.getGroup(2);
								}
							}
							
							// Group 4 is the lexid; when present, a Root is attached with its link
							// and text from groups 5 and 6.
							if (re.getGroup(4) != null) {
								String lexid = re.getGroup(4);
								if (lexid.contains("|")) {
									System.out.println("Multiple lexids in same row\n");
								}
								Root root = new Root();
								currentPadaStemRoot.root = root;
								root.lexid = lexid;
								root.rootLink = re.getGroup(5);
								root.root = re.getGroup(6);
							}
						} else {
							// When the details do not match but the line matches reReject, the row
							// gets an empty stem and an empty lexid.
							Constants.reReject.reset(line);
							if (Constants.reReject.find()) {
								System.out.print(flagUnknownPada);
								flagUnknownPada = "";
								String pada = Constants.reReject.getGroup(1);
								currentStem = new Stem();
								currentStem.stem = "";
								currentPadaStemRoot.stem = currentStem;
								currentPadaStemRoot.root = new Root();
								currentPadaStemRoot.root.lexid = "";
							} else {
								System.out.format("Not matched by reStemInfoDetails", Constants.reStemInfo.getGroup(1));
							}
						}
					}
					// A pada with no stem info still yields one row with an empty stem and lexid,
					// so it appears in the table.
					if (!hasStemInfo) {
						// add PadaStemRoot
						currentPadaStemRoot = new PadaStemRoot();
						currentSolution.wordstems.add(currentPadaStemRoot);
						currentPadaStemRoot.pada = currentPada;
						currentStem = new Stem();
						currentStem.stem = "";
						currentPadaStemRoot.stem = currentStem;
						currentPadaStemRoot.root = new Root();
						currentPadaStemRoot.root.lexid = "";
					}
										
				} else {
					// A '[' line without color information is handled as a pada alone: it gets the
					// iic. tag, its own text as stem and the lexid preverb.
					Constants.rePadaOnly.reset(line);
					if (Constants.rePadaOnly.find()) {
						currentPada = new Pada();
						currentPada.offset = Integer.parseInt(Constants.rePadaOnly.getGroup(1));
						currentPada.pada = Constants.rePadaOnly.getGroup(2);
						currentPada.sandhi = "";
						
						currentPadaStemRoot = new PadaStemRoot();
						currentSolution.wordstems.add(currentPadaStemRoot);
						currentPadaStemRoot.pada = currentPada;
						currentPadaStemRoot.morphids.add(mapMorphid("iic."));
						Stem currentStem = new Stem();
						currentStem.stem = currentPada.pada;
						currentPadaStemRoot.stem = currentStem;
						currentPadaStemRoot.root = new Root();
						currentPadaStemRoot.root.lexid = "preverb";
					}
				}
			} else {
				Constants.reSolution.reset(line);
				if (Constants.reSolution.find()) {
					// Pada.wordCount is static, so it is set back to zero at every solution
					// marker.
					Pada.wordCount = 0; // need a new set of Pada.wordCounts for each solution
					// With numSolutions 3, the fourth solution marker ends the scan before that
					// marker is written.
					if (ss.solutions.size() == numSolutions) {
						break;
					}
					
					currentSolution = new Solution();
					ss.solutions.add(currentSolution);
					
					// The anchor is named by the 1-based solution count (S1, S2, …) and is written
					// before the solution's marker line.
					String s = String.format("<a name='S%d'></a>\n", ss.solutions.size());
					if (writeToFileSystem) {
						fhuet.write(s);
					} else {
						sbhuet.append(s);
					}
				} else if (line.contains("No solution to chunk")) {
					String msg = "No solution to chunk: ";
					if (writeToFileSystem) {
						fhuet.close();
						fdebug.close();
					}
					throw new Exception(msg);
				}
			}
			
			lineNumber = writeLine(line, lineNumber);
			line = reader.readLine();
			if (lineNumber == 14) {
				lineNumber = 14;
			}
		}
		
		if (writeToFileSystem) {
			fhuet.close();
			fdebug.close();
		}
		
		ss.toString();
		return ss;
	}
	
	/**
	 * Merges the rows of all solutions, sorts them, numbers them 1, 2, 3… in sorted order and keys
	 * them with getKey, so that each solution can build its id lists. The rows are tagged with
	 * Amba results when Amba is active. The method then builds the pada table, the duplicate
	 * groups and the two array literals and fills pageTemplate.
	 */
	private String generatePage(int sentenceNumber, String url, SentenceSolutions ss, int linkNumber) throws Exception {
		ArrayList<PadaStemRoot> mergedPadaStemRoots = new ArrayList<PadaStemRoot>();
		StringBuilder padaList = new StringBuilder();
		Hashtable<String, PadaStemRoot> h = new Hashtable<String, PadaStemRoot>(); 

		ArrayList<IDInfo> idLists = new ArrayList<IDInfo>();
		for (Solution solution: ss.solutions) {
			solution.collectPadaStemRoots(mergedPadaStemRoots);
		}
		
		String debugging = PadaStemRoot.formatForDebugging(mergedPadaStemRoots);
		
		PadaStemRoot.sort(mergedPadaStemRoots);
		debugging = PadaStemRoot.formatForDebugging(mergedPadaStemRoots);
		int id = 1;
		for (PadaStemRoot padastem: mergedPadaStemRoots) {
			// Rows with equal keys overwrite each other in h, so createIDs finds the later row in
			// sorted order.
			h.put(padastem.getKey(), padastem);
			padastem.id = id++;
		}
		
		for (Solution solution: ss.solutions) {
			solution.createIDs(idLists, h);
		}
		
		// Amba receives the Devanagari heading with its entities turned into characters; a null
		// result leaves the rows untagged.
		if (config.amba.active) {
			// build ambapada information and merge with mergedPadaStemRoots information
			ArrayList<AmbaPada> ambaPadas = Amba.getAmbaSolution(config, sentenceNumber, TextFormatter.entityToChar(ss.deva));
			if (ambaPadas != null) {
				Amba.tagWordsWithAmbaResults(ambaPadas, mergedPadaStemRoots);
			}
		}

		PadaStemRoot.clear();
		
		// rows sharing a pada are hidden after the first; groups of more than one are collected as duplicates
		Pada lastpada = null;
		ArrayList<String[]> dups = new ArrayList<String[]>();
		ArrayList<PadaStemRoot> psrs = new ArrayList<PadaStemRoot>();
		for (PadaStemRoot padastemroot: mergedPadaStemRoots) {
			// For rows with padas A, A, B: the second A is hidden; at B the group of both A ids is
			// added to dups and row is incremented once.
			if (lastpada != null && padastemroot.pada.equals(lastpada)) {
				padastemroot.isHidden = true;
			} else {
				if (lastpada != null) {
					PadaStemRoot.row++;
				}
				if (psrs.size() > 1) {
					String[] groupIDs = new String[psrs.size()];
					int i = 0;
					for (PadaStemRoot psr: psrs) {
						groupIDs[i++] = psr.padastemrootID;
					}
					dups.add(groupIDs);
				}
				psrs.clear();
				lastpada = padastemroot.pada;
			}
			psrs.add(padastemroot);
			padaList.append(padastemroot.toString());
			padaList.append("\n");
		}
		// the last group of rows sharing a pada
		if (psrs.size() > 1) {
			String[] groupIDs = new String[psrs.size()];
			for (int i = 0; i < groupIDs.length; i++)
				groupIDs[i] = psrs.get(i).padastemrootID;
			dups.add(groupIDs);
		}
		
		String idListArray = serializeIDLists(idLists);
		String dupsArray = serializeDups(dups);
		

		// Arguments fill pageTemplate's format specifiers by position, so adding or reordering one
		// needs the same change in the template. ss.deva, ss.roman and padaList go in unescaped,
		// as HTML.
		return String.format(pageTemplate, "75%"
				, config.getURLstatic("MacOS")
				, config.getURLstatic("Ubuntu")
												, config.versionSH
												, config.versionSL
												, config.versionUH
												, escapeHtml(displayEncoding)
												, escapeHtml(inflectionFormat)
												, escapeHtml(inputEncoding)
												, linkNumber
												, sentenceNumber
												, mergedPadaStemRoots.size()
												, PadaStemRoot.tagID-1
												, idListArray
												, dupsArray
												, escapeHtml(url)
												, ss.deva
												, ss.roman
												, padaList.toString()
												, escapeHtml(textParameter)
												, numSolutions
												, inflectionTable);
	}

	/**
	 * Writes the groups as a nested array literal of single-quoted ids, one group per line and no
	 * comma after the last; one group of a and b gives "[", then a tab and ['a','b'], then "]". No
	 * groups gives "[\n]".
	 */
	private String serializeDups(ArrayList<String[]> dups) {
		StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		int len = dups.size();
		for (int i=0; i<len; i++) {
			String[] dup = dups.get(i);
			sb.append("\t[");
			String delim = "";
			for (String id: dup) {
				sb.append(String.format("%s'%s'", delim, id));
				delim = ",";
			}
			if (i == len-1) {
				sb.append("]\n");
			} else {
				sb.append("],\n");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	private String serializeIDLists(ArrayList<IDInfo> idLists) {
		StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		String delim = "\t\t";
		int n=0;
		for (IDInfo idList: idLists) {
			sb.append(delim);
			sb.append(String.format("/*%d*/ ", n++));
			sb.append(idList.toString());
			delim = ",\n\t\t";
		}
		sb.append("\n\t]");
		return sb.toString();
	}
	
	/**
	 * Copies lines up to and including the first one containing the site title. The debug copy is
	 * marked with '*' instead of a number, and lineNumber is not advanced. If the title never
	 * appears, the whole page is consumed.
	 */
	private void skipHeader(BufferedReader reader) throws Exception {
		String line = reader.readLine();
		while (line != null) {
			String s = fixupURL(String.format("%s\n", line));
			if (writeToFileSystem) {
				fhuet.write(s);
				fdebug.write(String.format("* %s\n", line));
			} else {
				sbhuet.append(s);
			}
			if (line.contains("The Sanskrit Reader Companion")) { 
				break;
			}
			line = reader.readLine();
		}
	}
	
	private String join(ArrayList<String> a, String separator) {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String s: a) {
			sb.append(String.format("%s%s", delim, s));
			delim = separator;
		}
		return sb.toString();
	}
	
	/**
	 * Rejects blank text and text containing a digit or any of :()[]@#%;!?. fixup has already
	 * stripped these characters, so for fixed-up sentences only blank text is rejected.
	 */
	public boolean check_syn(String stream) {
		String chk = stream.trim();
		if (chk == null || chk.length() == 0 || chk.indexOf("%") != -1) return false;
		for (int i = 0; i <chk.length() ; i++) {
			if ("1234567890:()[]@#%;!?".indexOf(chk.charAt(i)) != -1) return false;
		}
		return true;
	}

	
	/**
	 * The extraction's pattern is removed first, then digits, punctuation, tabs, commas, '=' and
	 * '-'; for SL input each '.' then becomes a space, so "a.b-c" becomes "a bc".
	 */
	private String fixup(String s, String transcodingType, String removeRE) {
		
		if (removeRE != null && removeRE.length() > 0) {
			s = s.replaceAll(removeRE, "");
		}
		
		s = s.replaceAll("[1234567890:()\\[\\]@#%;!\\?\t,=\\-]*", "");
		
		
		if (transcodingType.equals("SL")) {
			s = s.replaceAll("\\.", " ");
		}
		
		return s;
	}
}
