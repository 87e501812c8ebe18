package org.torneren.huet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.TextFormatter;

public class ScreenScraper 
{
	private Configuration config;
	private String inflectionFormat; // UH | SH | SL (default=SL)
	private String displayEncoding; // (default=slp1)
	private String inputEncoding; // (default=SL)
	private String indexFile;
	private String indexFileSupp;

	private String debugFile = "debug.html";
	private String errorFile = "errors.txt";
	private String localResultFile;
	private String localHuetFile;

	// Keeps track of which ones are not mapped, perhaps because the
	// table of tag names is not accurate or complete.
	private Hashtable<String,Boolean> notMapped = new Hashtable<String,Boolean>();
	// Stringbuilder for deriving big string of concatenated HTML.
	private StringBuilder sbhuet = new StringBuilder();
	private StringBuilder sbindex = new StringBuilder();
	private StringBuilder sbindexSupp = new StringBuilder();

	// File descriptors for Huet tables and debug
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
	private int lineNumber=0;
	private int numSolutions=0;
	private int linkNumber = 0;
	private Extraction extraction;

	private Hashtable<Integer,Boolean> errorReported = new Hashtable<Integer,Boolean>();

	/*
	 * Create instance to be run from cmd line.
	 */
	public ScreenScraper(Configuration config)
	{
		this.config = config;
		writeToFileSystem = true;
	}
	/*
	 * Creates an instance that is part of the web service, with all its params.
	 */
	public ScreenScraper(Configuration config, String sentence, int sentenceNumber, int numSolutions, String encoding, int linkNumber)
	{
		this.config = config;
		this.programDirectory = config.programDirectory;
		this.sentenceToParse = sentence;
		this.sentenceNumber = sentenceNumber;
		this.numSolutions = numSolutions;
		this.encoding = encoding;
		this.linkNumber = linkNumber;
		writeToFileSystem = false;
	}
	public ArrayList<String> getNotMapped()
	{
		Enumeration<String> keys = notMapped.keys();
		ArrayList<String> result = new ArrayList<String>();
		while (keys.hasMoreElements())
		{
			result.add(keys.nextElement());
		}
		Collections.sort(result);
		return result;
	}
	public String getHTML()
	{
		return mergedHTML;
	}
	public String getHuet()
	{
		return sbhuet.toString();
	}
	private BufferedReader readHuet(String filename) throws Exception
	{
		return IOAssistance.openReader(filename);
	}
	private BufferedReader read(String url) throws Exception
	{
		return new BufferedReader(new InputStreamReader(new URL(url).openStream()));
	}
	private void deleteFilesInOutputDirectory()
	{
		File dir = new File(config.outputDirectory);
		File[] files = dir.listFiles();
		for (File file:files)
		{
			if (file.getName().endsWith(".html")) file.delete();
		}
	}
	public void setDisplayEncoding(String displayEncoding)
	{
		this.displayEncoding = displayEncoding;
	}
	public void setInputEncoding(String inputEncoding)
	{
		this.inputEncoding = inputEncoding;
	}
	public void setInflectionFormat(String inflectionFormat)
	{
		this.inflectionFormat = inflectionFormat;
	}
	public void doScreenScrape(Extraction extraction) throws Exception
	{
		BufferedWriter findex;
		BufferedWriter findexSupp;
		String errorTemplateFile;
		String templateFile;
		String indexTemplateFile;
		String inflectionTableFile;

		this.extraction = extraction;
		// See if user passed in a default via an encoding object.
		if (extraction != null)
		{
			inflectionFormat = extraction.inflectionFormat;
			displayEncoding = extraction.displayEncoding;
			inputEncoding = extraction.inputEncoding;
		}

		if (writeToFileSystem)
		{
			System.out.format("Processing %s sentences of %s starting at sentence %s.\n%d solutions of each sentence will be used.\n",extraction.getSentenceCount(),config.inputDirectory,extraction.getFirstSentenceIdentifier(),extraction.numSolutions);
			indexFile = String.format("%s/index.html",config.outputDirectory);
			indexFileSupp = String.format("%s/indexSupp.txt",config.outputDirectory);
			ferror = IOAssistance.openWriter(errorFile);
			deleteFilesInOutputDirectory();
		}

		errorTemplateFile = templateFile = indexTemplateFile = inflectionTableFile = null;
		if (inflectionFormat == null) inflectionFormat = "SL"; // default if nothing passed in
		if (displayEncoding == null) displayEncoding = "slp1"; // default if nothing passed in
		if (inputEncoding == null) inputEncoding = "SL"; // default if nothing passed in
		if (programDirectory != null)
		{
			errorTemplateFile = String.format("%s/errorTemplate.html",programDirectory);
			templateFile = String.format("%s/template.html",programDirectory);
			indexTemplateFile = String.format("%s/indexTemplate.html",programDirectory);
			inflectionTableFile = String.format("%s/inflections%s.html",programDirectory,inflectionFormat);
		}
		else
		{
			errorTemplateFile = "errorTemplate.html";
			templateFile = "template.html";
			indexTemplateFile = "indexTemplate.html";
			inflectionTableFile = String.format("inflections%s.html",inflectionFormat);
		}
		errorPageTemplate = IOAssistance.readEntireFile(errorTemplateFile);
		pageTemplate = IOAssistance.readEntireFile(templateFile);
		indexTemplate = IOAssistance.readEntireFile(indexTemplateFile);
		inflectionTable = IOAssistance.readEntireFile(inflectionTableFile);

		String inputType=null;
		String inputFile=null;
		if (extraction != null)
		{
			inputType = "SL";
			inputFile = String.format("%s/%s", extraction.directory, extraction.filename);
		}
		else
		{
			inputType = encoding;
		}
		if (inputType.equals("UnitTest"))
		{
			SentenceSolutions ss = getSolutions(inputFile);
			mergedHTML = generatePage(1,"http://localhost/unittest",ss,0);
			if (writeToFileSystem)
			{
				localResultFile = String.format("%s/sentence%d.html",config.outputDirectory,1);
				finterface = IOAssistance.openWriter(localResultFile);
				finterface.write(mergedHTML);
				finterface.close();
				return; // single test and we are done.
			}
		}

		TestInput test = null;
		if (sentenceToParse == null)
			test = new TestInput(inputFile,inputType);
		else
			test = new TestInput(sentenceToParse);

		test.open();
		String html="";
		String sentence="";
		int counter = 0;
		boolean seekFirst = true;
		int rangeNumber = 0;
		Range currentRange = null;
		if (extraction != null)
		{
			currentRange = extraction.ranges.get(rangeNumber);
			numSolutions = extraction.numSolutions;
		}
		boolean working = true;
		while ((sentence=test.next()) != null && working)
		{
			// If a sentence number was passed in, process only that sentence.
			if (sentenceNumber != 0) 
			{
				counter = sentenceNumber;
			}
			else // entire file is processed
			{
				counter++;
				if (seekFirst)
				{
					if (!currentRange.isStart(sentence,counter)) continue;
					seekFirst = false;
				}
				if (currentRange.isEnd(sentence,counter))
				{
					rangeNumber ++;
					if (rangeNumber == extraction.ranges.size())
						working = false;
					else
					{
						currentRange = extraction.ranges.get(rangeNumber);
						seekFirst = true;
					}
				}
			}
			PadaStemRoot.clear(); // of tagging
			sentence = fixup(sentence,inputType,(extraction!=null ? extraction.removeRE : ""));
			textParameter = sentence;

			if (writeToFileSystem) // either a command line or cgi, but not both
			{
				localHuetFile = String.format("%s/huet%d.html",config.outputDirectory,counter);
				fhuet = new FileWriter(localHuetFile);
				fdebug = new FileWriter(debugFile);
				localResultFile = String.format("%s/sentence%d.html",config.outputDirectory,counter);
				finterface = IOAssistance.openWriter(localResultFile);
			}
			else sbhuet.setLength(0);

			boolean isValid = check_syn(sentence);
			if (isValid)
			{
				int dandInd = html.indexOf("|");
				String toUse = html;
				if (dandInd != -1) toUse = html.substring(0,html.indexOf("|")).trim();

				// Replace @@@ with the text parameter
				String url = String.format("%s%s",config.getURLcgi(Constants.OS),config.gerard.parameters.toString());
				// Escape single quotes in text parameter.
				StringBuilder sb = new StringBuilder();
				String []tmp = sentence.trim().split(" ");
				String delim = "";
				for (int i=0;i<tmp.length;i++)
				{
					sb.append(String.format("%s%s",delim,tmp[i].replaceAll("'","%27")));
					delim = "+";
				}
				url = url.replace("@@@",sb.toString());
				// Send request
				BufferedReader reader = null;
				try { 
					if (extraction != null && extraction.huetDirectory != null)
					{
						reader = readHuet(String.format("%shuet%d.html",extraction.huetDirectory,counter));
					}
					else // server in dynamic mode
					{
						reader = read(url);
					}
					skipHeader(reader);
					SentenceSolutions ss = getSolutions(reader, numSolutions, counter);
					mergedHTML = generatePage(counter, url, ss, linkNumber++);
					reader.close();
					if (writeToFileSystem)
					{
						finterface.write(mergedHTML);
						// HTML line in index.html				
						sbindex.append(String.format("%d <a target='sentence' name='s%d' href='SaveTagging?command=loadSolution&sentenceNumber=%d'>%s</a><br/>\n",counter,counter,counter,escapeHtml(sentence)));
						sbindexSupp.append("u"); // u means a successful scrape
						System.out.println(counter);
					}
				} catch (Exception e) {
					// Preparation for webpage return with detailed error information.
					System.out.format("%dx. %s (at lineNumber=%d)\n",counter,e.getMessage(),lineNumber); 
					mergedHTML = String.format(errorPageTemplate,escapeHtml(e.getMessage()),escapeHtml(sentence),numSolutions,counter,(linkNumber++),escapeHtml(displayEncoding),escapeHtml(inflectionFormat),escapeHtml(inputEncoding));
					if (writeToFileSystem)
					{
						ferror.write(String.format("%d. %s in [%s]\n",counter,e.getMessage(),sentence));
						finterface.write(mergedHTML);
						sbindex.append(String.format("%d. <a target='sentence' name='s%d' href='SaveTagging?command=loadSolution&sentenceNumber=%d'><span style='color:red'>%s</span></a><br/>\n",
								counter,counter,counter,escapeHtml(sentence)));
						sbindexSupp.append("e");
					}
					if (reader != null) reader.close(); // else leaves connection pending
					else System.out.println("reader.close() failed.");

				}
				if (writeToFileSystem)
				{
					finterface.write("</body></html>");
					finterface.close();
				}
			}
		}
		test.close();
		if (writeToFileSystem)
		{
			ferror.close();
			findex = IOAssistance.openWriter(indexFile);
			findex.write(String.format(indexTemplate,sbindex.toString()));
			findex.close();
			findexSupp = IOAssistance.openWriter(indexFileSupp);
			findexSupp.write(sbindexSupp.toString());
			findexSupp.close();
		}
	}

	//
	// Turn the server's root-relative links into absolute localhost links
	//
	private String fixupURL(String line)
	{
		line = line.replaceAll("\"/cgi-bin/SKT/","\"http://localhost/cgi-bin/SKT/");
		return line.replaceAll("\"/SKT","\"http://localhost/SKT");
	}
	/*
	 * Read single file of XML and parse the sentences and their solutions.
	 */
	private SentenceSolutions getSolutions(String xmlfile) throws Exception
	{
		SolutionsXML parser = new SolutionsXML(xmlfile);
		SentenceSolutions ss = parser.getSentenceSolutions();
		return ss;
	}
	/***
	 * Stores HUET line and debug info out to a file when single-running from cmd line,
	 * or writes to a string when running from CGI via Tomcat.
	 * 
	 */
	private int writeLine(String line, int lineNumber) throws Exception
	{
		String formatted = fixupURL(String.format("%s\n",line));
		if (writeToFileSystem) 
		{
			fhuet.write(formatted);
			fdebug.write(String.format("%d. %s\n",++lineNumber,line));
		}
		else
		{
			lineNumber++;
			sbhuet.append(formatted);
		}
		return lineNumber;
	}


	// Create a collection of SKT tags converted from Heritage morphology IDs
	private String mapMorphid(String morphid)
	{
		String target=null;

		if (inflectionFormat.equals("SH"))
			target = morphid.trim();
		else if (inflectionFormat.equals("SL"))
			target = config.tagMapSHtoSL.get(morphid.trim());
		else if (inflectionFormat.equals("UH"))
			target = config.tagMapSHtoUH.get(morphid.trim());

		if (target == null)
		{
			notMapped.put(morphid, true);
			return String.format("[%s]",morphid);
		}

		// UH tags are in slp1, so convert them to the desired display encoding.
		if (inflectionFormat.equals("UH") && !displayEncoding.equals("slp1"))
		{
			target = Utils.convertWithPassThrough(target,"slp1",displayEncoding);
		}
		return target;
	}
	/**
	 * Parses the Heritage output tables into the solutions of a sentence.
	 * @param reader
	 * @return the parsed solutions
	 * @throws Exception
	 */
	private SentenceSolutions getSolutions(BufferedReader reader, int numSolutions, int counter) throws Exception
	{
		String line;
		String s;

		lineNumber = 0;
		boolean foundRoman = false;
		boolean foundDeva = false;
		SentenceSolutions ss = new SentenceSolutions();
		Solution currentSolution = null;
		Pada currentPada = null;
		PadaStemRoot currentPadaStemRoot = null;

		line = reader.readLine();
		while (line != null)
		{
			if (!foundRoman)
			{
				if (line.contains("Illegal transliteration"))
				{
					if (writeToFileSystem) {fhuet.close(); fdebug.close();}
					throw new Exception("Illegal transliteration");
				}
				Constants.reRoman.reset(line);
				if (Constants.reRoman.find())
				{
					foundRoman=true;
					ss.roman = Utils.convertToDevanagari(textParameter);
				}
			}
			else if (!foundDeva)
			{
				Constants.reDeva.reset(line);
				if (Constants.reDeva.find())
				{
					foundDeva = true;
					ss.deva = Constants.reDeva.getGroup(1);
				}
			}
			else if (line.charAt(0) == '[')
			{
				if (lineNumber == 67) lineNumber=67;
				Constants.rePadaColor.reset(line);
				if (Constants.rePadaColor.find())
				{
					String prefix = "";

					lineNumber = writeLine(line,lineNumber);
					// Go forward in reader to stem 
					line = reader.readLine();
					Constants.reStemInfo.reset(line);
					Constants.reSandhi.reset(line);
					String sandhi="";
					if (Constants.reSandhi.find()) sandhi = Constants.reSandhi.getGroup(1);
					currentPada = new Pada();
					currentPada.offset = Integer.parseInt(Constants.rePadaColor.getGroup(1));
					currentPada.pada = prefix + Constants.rePadaColor.getGroup(2);
					currentPada.sandhi = sandhi;
					Stem currentStem = null;
					// One entry per stem given for this pada
					while (Constants.reStemInfo.find())
					{
						currentPadaStemRoot = new PadaStemRoot();
						currentSolution.wordstems.add(currentPadaStemRoot);
						currentPadaStemRoot.pada = currentPada;

						Regex re = Constants.reStemInfoDetails;
						re.reset(Constants.reStemInfo.getGroup(1));
						if (re.find())
						{
							String [] morphids = re.getGroup(1).split("\\|");
							for (String morphid:morphids)
							{
								// need to weed out duplicates, not sure why they exist
								if (!currentPadaStemRoot.morphids.contains(mapMorphid(morphid))) currentPadaStemRoot.morphids.add(mapMorphid(morphid));
							}
							currentStem = new Stem();
							currentPadaStemRoot.stem = currentStem;
							currentPada.stems.add(currentStem); // since heritage does not maintain lib of padas with all stems, I need this.
							currentStem.stem = re.getGroup(3);
							currentStem.color = Constants.rePadaColor.getGroup(3);
							
							if (re.getGroup(2) != null)
							{
								currentStem.stemLink = re.getGroup(2);
							}
							if (re.getGroup(4) != null)
							{
								String lexid = re.getGroup(4);
								if (lexid.contains("|")) System.out.println("Multiple lexids in same row\n");// possibly there can be multiple lexids but I do not see how they belong.
								Root root = new Root();
								currentPadaStemRoot.root = root;
								root.lexid = lexid;
								root.rootLink = re.getGroup(5);
								root.root = re.getGroup(6);
							}
						}
						else System.out.format("Not matched by reStemInfoDetails: %s\n", Constants.reStemInfo.getGroup(1));
					}
				}
				else
				{
					Constants.rePadaOnly.reset(line);
					if (Constants.rePadaOnly.find())
					{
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
						currentPadaStemRoot.stem  = currentStem; // Having a pada instance is needed for doing contextual tagging.
						currentPadaStemRoot.root = new Root();
						currentPadaStemRoot.root.lexid = "preverb";
					}
				}

			}
			else
			{
				Constants.reSolution.reset(line);
				if (Constants.reSolution.find())
				{
					Pada.wordCount = 0;
					// number of solutions is an option
					if (ss.solutions.size() == numSolutions) break;
					currentSolution = new Solution();
					ss.solutions.add(currentSolution);
					s = String.format("<a name='S%d'></a>\n",ss.solutions.size());
					if (writeToFileSystem) fhuet.write(s);
					else sbhuet.append(s);
				}
				else if (line.contains("No solution to chunk"))
				{
					String msg = "No solution to chunk: ";
					if (writeToFileSystem) {fhuet.close(); fdebug.close();}
					throw new Exception(msg);
				}
			}

			lineNumber = writeLine(line,lineNumber);
			// Is there a next line?
			line = reader.readLine();
			if (lineNumber == 51) lineNumber=51;
		}
		if (writeToFileSystem) {fhuet.close(); fdebug.close();}
		ss.toString(); // for debugging
		return ss;
	}

	// This page is meant to be used with the left side of its frameset
	// being an alphabetical list of words, and on the right side being
	// the Transformer.
	private String generatePage(int sentenceNumber, String url, SentenceSolutions ss, int linkNumber) throws Exception
	{
		ArrayList<PadaStemRoot> mergedPadaStemRoots = new ArrayList<PadaStemRoot>();

		StringBuilder padaList = new StringBuilder();
		String idListArray;
		String dupsArray;
		Hashtable<String,PadaStemRoot> h = new Hashtable<String,PadaStemRoot>();
		int id;
		ArrayList<IDInfo> idLists = new ArrayList<IDInfo>();
		String debugging;

		// We need to collect all word stems from all solutions into one long list
		for (Solution solution:ss.solutions)
		{
			solution.collectPadaStemRoots(mergedPadaStemRoots);
		}
		debugging = PadaStemRoot.formatForDebugging(mergedPadaStemRoots);

		PadaStemRoot.sort(mergedPadaStemRoots);

		debugging = PadaStemRoot.formatForDebugging(mergedPadaStemRoots);

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		/////// ASSIGN A HASHTABLE KEY TO EACH MATCH 
		////////////////////////////////////////////////////////////////////////////////////////////////////

		// Collect /h/ table of unique word stems and root that are used by sandhi and idlists
		id = 1;
		for (PadaStemRoot padastem:mergedPadaStemRoots)
		{
			h.put(padastem.getKey(), padastem);
			padastem.id=id++;
		}
		//
		// Generate list of unique identifiers within each solution.
		// This needs to be done once we know how many rows there are
		// so that everything can be properly aligned as a matrix.
		//
		for (Solution solution:ss.solutions)
		{
			solution.createIDs(idLists,h);
		}
		if (config.amba.active)
		{
			ArrayList<AmbaPada> ambaPadas = Amba.getAmbaSolution(config, sentenceNumber, TextFormatter.entityToChar(ss.deva));
			if (ambaPadas != null)
			{
				Amba.tagWordsWithAmbaResults(ambaPadas,mergedPadaStemRoots);
			}
		}
		//
		// Now we have to figure out which ones are going to be hidden because they match
		// an earlier column in the matrix.
		PadaStemRoot.clear();
		Pada lastpada = null;
		ArrayList<String []> dups = new ArrayList<String []>();
		ArrayList<PadaStemRoot> psrs = new ArrayList<PadaStemRoot>();
		for (PadaStemRoot padastemroot:mergedPadaStemRoots)
		{
			if (lastpada != null && padastemroot.pada.equals(lastpada))
			{
				padastemroot.isHidden = true;
			}
			else
			{
				if (lastpada != null) PadaStemRoot.row++;
				// Record groups of entries sharing a pada, for horizontal hiding in the page
				if (psrs.size() > 1)
				{
					// Current pada is different than previous pada.  
					String [] dupIds = new String[psrs.size()];
					int i=0;
					for (PadaStemRoot psr:psrs)
					{
						dupIds[i++] = psr.padastemrootID;
					}
					dups.add(dupIds);
				}
				psrs.clear();
				lastpada = padastemroot.pada;
			}
			psrs.add(padastemroot);
			padaList.append(padastemroot.toString());
			padaList.append("\n");
		}
		idListArray = serializeIDLists(idLists);
		dupsArray = serializeDups(dups);
		return String.format(pageTemplate,
				"75%",
				config.getURLstatic("MacOS"),
				config.getURLstatic("Ubuntu"),
				config.versionSH,
				config.versionSL,
				config.versionUH,
				escapeHtml(displayEncoding),
				escapeHtml(inflectionFormat),
				escapeHtml(inputEncoding),
				linkNumber,
				sentenceNumber,
				mergedPadaStemRoots.size(),
				PadaStemRoot.tagID-1,
				idListArray,
				dupsArray,
				escapeHtml(url),
				ss.deva,
				ss.roman,
				padaList.toString(),
				escapeHtml(textParameter),
				numSolutions,
				inflectionTable);
	}
	private String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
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
	private String serializeDups(ArrayList<String []> dups)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		int len = dups.size();
		for (int i=0;i<len;i++)
		{
			String [] dup = dups.get(i);
			sb.append("\t[");
			String delim = "";
			for (String id:dup)
			{
				sb.append(String.format("%s'%s'",delim,id));
				delim=",";
			}
			if (i==len-1)
				sb.append("]\n");
			else sb.append("],\n");
		}
		sb.append("]");
		return sb.toString();
	}
	private String serializeIDLists(ArrayList<IDInfo> idLists)
	{
		int n=0;
		StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		String delim = "\t\t";
		for (IDInfo idList:idLists)
		{
			sb.append(delim);
			sb.append(String.format("/*%d*/ ",n++));
			sb.append(idList.toString());
			delim=",\n\t\t";
		}
		sb.append("\n\t]");
		return sb.toString();
	}
	private void skipHeader(BufferedReader reader) throws Exception
	{
		String line = reader.readLine();
		String s;
		while (line != null)
		{
			s = fixupURL(String.format("%s\n",line));
			if (writeToFileSystem) 
			{
				fhuet.write(s);
				fdebug.write(String.format("* %s\n",line));
			}
			else sbhuet.append(s);                 
			if (line.contains("The Sanskrit Reader Companion")) break;
			line = reader.readLine();
		}
	}
	private String join(ArrayList<String> a, String separator)
	{
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String s:a)
		{
			sb.append(String.format("%s%s",delim,s));
			delim = separator;
		}
		return sb.toString();
	}

	public boolean check_syn(String stream)
	{
		String chk;
		chk = stream.trim();
		if (chk == null || chk.length() == 0) return false;
		if (chk.indexOf("%") != -1) return false;
		for(int i=0;i<chk.length();i++)
		{
			if ("1234567890:()[]@#%;!?".indexOf(chk.charAt(i)) != -1) return false;
		}
		return true;
	}
	// Handles on-the-fly deletion of regex from input data
	private String fixup(String s, String transcodingType, String removeRE)
	{
		if (removeRE != null && removeRE.length()>0)
		{
			s = s.replaceAll(removeRE,"");
		}
		s = s.replaceAll("[1234567890:()\\[\\]@#%;!\\?\t,=\\-]","");
		// For SL input, periods become spaces
		if (transcodingType.equals("SL"))
		{
			s = s.replaceAll("\\."," ");
		}
		return s;
	}
}
