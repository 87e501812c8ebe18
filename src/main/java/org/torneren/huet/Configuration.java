/*
 * Loads program settings by SAX-parsing one XML file in the constructor, after first reading two
 * tag maps from a serialized morphids.obj when that file exists. Element names sit on a stack
 * whose dotted path keys the text buffers and decides which list or server later elements fill.
 * Server elements set currentServer, mapStems and mapRoots set currentMap, and paths such as
 * nominals.gender or verbs.voice pick the GrammarType list that type elements join.
 * Attribute-valued settings are stored in startElement and text-valued ones in endElement.
 */
package org.torneren.huet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Configuration extends DefaultHandler  implements SAXParserHandler  {
	private Locator locator;
	private ArrayList<String> pathStack = new ArrayList<String>();
	private Hashtable<String,StringBuilder> buffers = new Hashtable<String,StringBuilder>();
	private Map currentMap = null;
	private ConfigurationServer currentServer = null;
	private ArrayList<GrammarType> currentGrammarTypeList;
	private GrammarType currentGrammarType;
	private String currentOrg;
	private String currentOS;
	private ConfigurationServer currentConfigurationServer = null;
	
	/**
	 * Field defaults. A config element replaces the first three with its attributes, and those
	 * default to 1, 1 and 5000 when absent.
	 */
	public int startLine=1;
	public int numSentences=20;
	public int numUsableSolutions = 100;
	public String inputDirectory;
	public String outputDirectory;
	public String versionSH="1.0";
	public String versionSL="2.0";
	public String versionUH="1.0";
	public ConfigurationServer amba = new ConfigurationServer();
	public ConfigurationServer gerard = new ConfigurationServer();
	public Map mapStems = new Map();
	public Map mapRoots = new Map();
	public Hashtable<String,String> tagMapSHtoSL;
	public Hashtable<String,String> tagMapSHtoUH;
	public ArrayList<GrammarType> nominalGender = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> nominalCase = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> nominalNumber = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> indeclinable = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsConstruction = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsTenseMoodAspect = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsTerminations = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsVoice = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsPerson = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsNumber = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsClass = new ArrayList<GrammarType>();
	public ArrayList<GrammarType> verbsConjugation = new ArrayList<GrammarType>();
	public String programDirectory;
	
	public Configuration(String fileName,String programDirectory) throws Exception {
		this.programDirectory=programDirectory;
		
		//Add in the morphology translation table
		File morphFile = new File(String.format("%s/%s",programDirectory,"morphids.obj"));
		// Without this file both tag maps stay null.
		if (morphFile.exists()) {
			HTMLParser hp = (HTMLParser)IOAssistance.readObject(morphFile.getPath());
			tagMapSHtoSL = hp.getSHtoSL();
			tagMapSHtoUH = hp.getSHtoUH();
		}
		
		// Create a "parser factory" for creating SAX parsers
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Now create a SAX parser.
		SAXParser saxParser = factory.newSAXParser();
		// Begin the parse
		try {
			saxParser.parse(new File(fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public String getURLcgi(String os) {
		// Reads only the gerard entry. An os with no url entry makes get return null, and this
		// method then throws NullPointerException.
		return gerard.urls.get(os).cgi;
	}

	public String getURLstatic(String os) {
		return gerard.urls.get(os)._static;
	}

	// Push an element on the stack.
	private void push(String qName) {
		pathStack.add(qName);
	}

	// Pop the top element from the stack.
	private String pop() {
		String top=null;
		int last = pathStack.size() - 1;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	// Just look at what's at the top of the stack.
	private String peek() {
		String top=null;
		int last = pathStack.size() - 1;
		if (last >= 0) {
			top = pathStack.get(last);
		}
		return top;
	}

	// Build the current hierarchy path into a ".'d string
	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : pathStack) {
			sb.append(String.format("%s%s",delim,name));
			delim = ".";
		}
		return sb.toString();
	}

	// Common error method.
	private void displayError(String msg) {
		// Relies on setDocumentLocator having run first. The three callbacks below print the
		// message and return without throwing.
		System.out.format("Line %d: %s\n",locator.getLineNumber(),msg);
	}

	// SAX Interface methods
	public void warning(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	public void error(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
		// Prints a completion notice once the whole file has been parsed.
		System.out.println("Configuration complete");
	}

	public void startPrefixMapping(String prefix,String uri) throws SAXException {
	}
	
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	private void getServerAttributes(Attributes atts) {
		String useServer = atts.getValue("useServer");
		// An absent useServer attribute yields false, overriding the field default of true; only
		// "y" enables the server.
		currentServer.useServer = (useServer!=null && useServer.equals("y"));
		String active = atts.getValue("active");
		// active changes only when the attribute is given, and only "t" makes it true.
		if (active!=null)
			currentServer.active = active.equals("t");
	}

	private void getMapAttributes(Attributes atts) {
		currentMap.encoding = atts.getValue("encoding");
	}
	
	private String getAttribute(Attributes atts,String name,String dflt) {
		String value = null;
		value = atts.getValue(name);
		if (value==null)
			value = dflt;
		return value;
	}

	public void startElement(String uri, String localName,String qName, Attributes atts) throws SAXException {
		if (locator.getLineNumber()==137)
			localName=qName;
		// The parent is read before the push, so it holds the enclosing element's name, which is
		// later stored on each GrammarType.
		String parent = peek();
		push(qName);
		String path = buildPath();
		if (qName.equals("config")) {
			// Integer.parseInt throws NumberFormatException on a non-numeric attribute, and that
			// ends the parse.
			startLine=Integer.parseInt(getAttribute(atts,"firstSentence","1"));
			numSentences=Integer.parseInt(getAttribute(atts,"numSentences","1"));
			numUsableSolutions=Integer.parseInt(getAttribute(atts,"numSolutions","5000"));
		} else if (qName.equals("ambaServer")) {
			// Later param, XMLdirectory and URL elements write into whichever server was chosen
			// last.
			currentServer = amba;
			getServerAttributes(atts);
		} else if (qName.equals("gerardServer")) {
			currentServer = gerard;
			getServerAttributes(atts);
		} else if (qName.equals("param")) {
			try {
				String type = atts.getValue("type");
				String name = atts.getValue("name");
				String value = atts.getValue("value");
				// The first param opens the string with '?' and later ones join with '&'. Example:
				// a text param q followed by param lang with value "a b" gives "?q=@@@&lang=a+b".
				if (currentServer.parameters.length()==0)
					currentServer.parameters.append("?");
				else
					currentServer.parameters.append("&");
				
				currentServer.parameters.append(URLEncoder.encode(name, "UTF-8"));
				currentServer.parameters.append("=");
			    if ("text".equals(type)) {
			    		// Amba.getAmbaInternet replaces this marker with the encoded sentence.
			    		currentServer.parameters.append("@@@");
			    } else {
			    		currentServer.parameters.append(URLEncoder.encode(value, "UTF-8"));
			    }
			} catch (Exception ex) {
				// A missing attribute, or a param outside any server element, surfaces here as a
				// SAXException that carries only the original message.
				throw new SAXException(ex.getMessage());
			}
		} else if (qName.equals("mapStems")) {
			currentMap = mapStems;
			getMapAttributes(atts);
		} else if (qName.equals("mapRoots")) {
			currentMap = mapRoots;
			getMapAttributes(atts);
		} else if (qName.equals("map")) {
			// Both forms are converted from the enclosing map's encoding to roman. The amba form
			// is the key, so a repeated key keeps the last gerard form, and currentMap must
			// already have been set by mapStems or mapRoots.
			String ambaVersion = Utils.convertWithPassThrough(atts.getValue("amba"),currentMap.encoding,"roman");
			String gerardVersion = Utils.convertWithPassThrough(atts.getValue("gerard"),currentMap.encoding,"roman");
			currentMap.map.put(ambaVersion, gerardVersion);
		} else if (qName.equals("type")) {
			currentGrammarType = new GrammarType();
			currentGrammarType.parent=parent;
			// The type joins whichever list the last matching section path selected, so type
			// elements must follow such a section element.
			currentGrammarTypeList.add(currentGrammarType);
			currentGrammarType.addAttributes(atts);
			currentGrammarType.lineNumber = locator.getLineNumber();
		} else if (qName.equals("value")) {
			currentOrg = atts.getValue("org");
		} else if (qName.equals("XMLdirectory")) {
			// The file-name template comes from an attribute, while the directory is the element's
			// text and is stored at the closing tag.
			currentServer.template = atts.getValue("template");
		} else if (path.endsWith("nominals.gender")) {
			currentGrammarTypeList = nominalGender;
		} else if (path.endsWith("nominals.case")) {
			currentGrammarTypeList = nominalCase;
		} else if (path.endsWith("nominals.number")) {
			currentGrammarTypeList = nominalNumber;
		} else if (qName.equals("morphology")) {
			// Each version falls back to its default when its attribute is absent.
			versionSL = getAttribute(atts,"versionSL","2.0");
			versionSH = getAttribute(atts,"versionSH","1.0");
			versionUH = getAttribute(atts,"versionUH","1.0");
		} else if (path.endsWith("morphology.indeclinable")) {
			currentGrammarTypeList = indeclinable;
		} else if (path.endsWith("verbs.construction")) {
			currentGrammarTypeList = verbsConstruction;
		} else if (path.endsWith("verbs.tenseMoodAspect")) {
			currentGrammarTypeList = verbsTenseMoodAspect;
		} else if (path.endsWith("verbs.terminations")) {
			currentGrammarTypeList = verbsTerminations;
		} else if (path.endsWith("verbs.voice")) {
			currentGrammarTypeList = verbsVoice;
		} else if (path.endsWith("verbs.person")) {
			currentGrammarTypeList = verbsPerson;
		} else if (path.endsWith("verbs.number")) {
			currentGrammarTypeList = verbsNumber;
		} else if (path.endsWith("verbs.class")) {
			currentGrammarTypeList = verbsClass;
		} else if (path.endsWith("verbs.conjugation")) {
			currentGrammarTypeList = verbsConjugation;
		} else if (qName.equals("url")) {
			// The type attribute is the OS key for the URLcgi and URLstatic values that follow,
			// and the server is chosen by whether ambaServer is on the current path.
			currentOS = atts.getValue("type");
			if (path.contains("ambaServer")==true)
				currentConfigurationServer = amba;
			else
				currentConfigurationServer = gerard;
		} 
	}

	/**
	 * Copies a support file from programDirectory into dir by reading it whole into one buffer
	 * sized from its length; a missing file throws.
	 */
	private void copyFile(String filename,File dir) throws Exception {
		// the support files are in the program directory
		File f = new File(String.format("%s/%s",programDirectory,filename));
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[(int)f.length()];
		new DataInputStream(in).readFully(b);
		in.close();
		FileOutputStream out = new FileOutputStream(String.format("%s/%s",dir.getAbsolutePath(),filename));
		out.write(b);
		out.close();
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {		
		String path = buildPath();
		String value = "";
		if (buffers.get(path)!=null) {
			value = buffers.get(path).toString().trim();
			// Resetting lets a later element with the same path start empty.
			buffers.get(path).setLength(0);
		}

		if (qName.equals("inputDirectory")) {
			inputDirectory = value;
		} else if (qName.equals("outputDirectory")) {
			outputDirectory = value;
			// An empty value skips this setup, and an existing directory is left untouched, so the
			// support files are copied only when the directory is first created.
			if (outputDirectory.length()>0) {
				File dir = new File(outputDirectory);
				if (!dir.exists()) {
					try {
						dir.mkdirs();
						copyFile("jquery-ui.css",dir);
						copyFile("jquery-ui.js",dir);
						copyFile("jquery.js",dir);
						copyFile("styles.css",dir);
					} catch (Exception ex) {
						throw new SAXException(ex.getMessage());
					}
				}
			}
		} else if (qName.equals("XMLdirectory")) {
			currentServer.XMLdirectory = value;
		} else if (qName.equals("value")) {
			// Stores the text under the org attribute seen on the opening tag, on the GrammarType
			// created most recently.
			currentGrammarType.value.put(currentOrg,value);
		} else if (qName.equals("URLcgi")) {
			ServerURLs su = currentConfigurationServer.urls.get(currentOS);
			// The ServerURLs entry is created on first use, so URLcgi and URLstatic may appear in
			// either order.
			if (su==null) {
				su = new ServerURLs();
				currentConfigurationServer.urls.put(currentOS,su);
			}
			su.cgi = value;
		} else if (qName.equals("URLstatic")) {
			ServerURLs su = currentConfigurationServer.urls.get(currentOS);
			if (su==null) {
				su = new ServerURLs();
				currentConfigurationServer.urls.put(currentOS,su);
			}
			su._static = value;
		}

		pop();
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb==null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		// Text is accumulated per path because one element's text may arrive in several calls.
		sb.append(new String(ch,start,length));
	}

	public String getNominals() {
		StringBuilder sb = new StringBuilder();
		GrammarType.dumpNominals(sb,nominalGender,nominalCase,nominalNumber);
		return sb.toString();
	}
	
	public String getIndeclinables() {
		StringBuilder sb = new StringBuilder();
		GrammarType.dumpIndeclinables(sb,indeclinable);
		return sb.toString();
	}

	public String getVerbs() {
		StringBuilder sb = new StringBuilder();
		// Delegates the formatting to GrammarType, passing six verb lists in this order.
		GrammarType.dumpVerbs(sb,verbsPerson
							    ,verbsNumber
							    ,verbsVoice
							    ,verbsTenseMoodAspect
							    ,verbsClass
							    ,verbsConjugation);
		return sb.toString();
	}
}
