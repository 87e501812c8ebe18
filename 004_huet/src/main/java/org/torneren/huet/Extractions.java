package org.torneren.huet;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Extractions extends DefaultHandler implements SAXParserHandler {
	Locator locator;
	ArrayList<String> pathStack = new ArrayList<String>();
	Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
	private Hashtable<String, Extraction> extractions = new Hashtable<String, Extraction>();

	private String defaultDirectory;
	private String defaultDisplayEncoding = "roman";
	private String defaultInputEncoding = "SL";
	private String defaultInflectionFormat = "SL";
	private int defaultNumSolutions = 0; // Number of solutions to examine
	private String defaultRemoveRE = "";

	private Extraction currentExtraction;
	private Range currentRange;

	public Extractions(String fileName) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(fileName), this);
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public Extraction getExtraction(String name) {
		return extractions.get(name);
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
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		push(qName);

		if (qName.equals("extractions")) {
			defaultDirectory = atts.getValue("dir");
			String ns = atts.getValue("numSolutions");
			if (ns != null)
				defaultNumSolutions = Integer.parseInt(ns);
			String enc = atts.getValue("displayEncoding");
			if (enc != null)
				defaultDisplayEncoding = (enc.equals("SL")) ? "slp1" : enc;
			enc = atts.getValue("inputEncoding");
			if (enc != null)
				defaultInputEncoding = (enc.equals("SL")) ? "slp1" : enc;
			enc = atts.getValue("inflectionFormat");
			if (enc != null)
				defaultInflectionFormat = (enc.equals("slp1")) ? "SL" : enc;
			String remove = atts.getValue("removere");
			if (remove != null)
				defaultRemoveRE = remove;
		}
		else if (qName.equals("extraction")) {
			currentExtraction = new Extraction();
			String name = atts.getValue("name");
			extractions.put(name, currentExtraction);
			String dir = atts.getValue("dir");
			if (dir != null)
				currentExtraction.directory = dir;
			else
				currentExtraction.directory = defaultDirectory;
			String ns = atts.getValue("numSolutions");
			if (ns != null)
				currentExtraction.numSolutions = Integer.parseInt(ns);
			else
				currentExtraction.numSolutions = defaultNumSolutions;
			String enc = atts.getValue("displayEncoding");
			if (enc != null)
				currentExtraction.displayEncoding = (enc.equals("SL")) ? "slp1" : enc;
			else
				currentExtraction.displayEncoding = defaultDisplayEncoding;
			enc = atts.getValue("inputEncoding");
			if (enc != null)
				currentExtraction.inputEncoding = (enc.equals("SL")) ? "slp1" : enc;
			else
				currentExtraction.inputEncoding = defaultInputEncoding;
			enc = atts.getValue("inflectionFormat");
			if (enc != null)
				currentExtraction.inflectionFormat = (enc.equals("slp1")) ? "SL" : enc;
			else
				currentExtraction.inflectionFormat = defaultInflectionFormat;	
			String remove = atts.getValue("removere");
			if (remove != null)
				currentExtraction.removeRE = remove;
			else
				currentExtraction.removeRE = defaultRemoveRE;
		}
		else if (qName.equals("range")) {
			currentRange = new Range();
			currentExtraction.ranges.add(currentRange);
			String startLine = atts.getValue("startline");
			if (startLine != null) {
				String endLine = atts.getValue("endline");
				currentRange.startLine = Integer.parseInt(startLine);
				currentRange.endLine = Integer.parseInt(endLine);
			}
			else {
				currentRange.reStart = atts.getValue("startre");
				currentRange.reEnd = atts.getValue("endre");
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// element text is collected per path in characters()
		if (qName.equals("file")) {
			String path = buildPath();
			StringBuilder sb = buffers.get(path);
			currentExtraction.filename = sb.toString().trim();
			sb.setLength(0);
		}
		else if (qName.equals("huetDirectory")) {
			String path = buildPath();
			StringBuilder sb = buffers.get(path);
			if (sb != null && sb.length() > 0) { // optional element
				currentExtraction.huetDirectory = sb.toString().trim();
				sb.setLength(0);
			}
		}
		pop();
	}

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
