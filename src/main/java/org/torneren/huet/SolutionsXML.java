/*
 * Parses an XML file with SAX into a SentenceSolutions, which is ready once the constructor
 * returns. startElement pushes each element name onto pathStack and creates Solution, Pada, Stem
 * and Root objects as their elements open. characters collects text per dotted path. endElement
 * stores the trimmed text into the sentence or the most recently opened object, then pops. The
 * word, stem and root fields carry state between callbacks, so a stem element needs a solution and
 * a word opened before it.
 */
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

public class SolutionsXML extends DefaultHandler  implements SAXParserHandler {
	Locator locator;
	SentenceSolutions ss;
	ArrayList<String> pathStack = new ArrayList<String>();
	Hashtable <String, StringBuilder> buffers = new Hashtable <String, StringBuilder> ();
	Solution solution;
	Pada word;
	Stem stem;
	Root root;

	/**
	 * Parsing runs entirely inside the constructor with this object as handler;
	 * getSentenceSolutions then returns what startDocument created and the callbacks filled.
	 */
	public SolutionsXML(String fileName) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File (fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public SentenceSolutions getSentenceSolutions() {
		return ss;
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
	
	/**
	 * Joins the open element names, outermost first, with dots: a stack of a, b, c gives "a.b.c",
	 * and an empty stack gives an empty string.
	 */
	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : pathStack){
			
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}

	/**
	 * The warning, error and fatalError callbacks only print the message with the current line
	 * number; none of them rethrows.
	 */
	private void displayError(String msg) {
		System.out.format ("Line %d: %s\n", locator.getLineNumber(), msg);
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
		ss = new SentenceSolutions ();
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
	
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		push (qName);
		String path = buildPath ();
		if (qName.equals ("solution")) {
			solution = new Solution ();
			ss.solutions.add(solution);
			// The solution is listed before its number is read; a missing or non-numeric n
			// attribute makes parseInt throw NumberFormatException.
			solution.number = Integer.parseInt (atts.getValue ("n"));
		}
		else if (qName.equals ("word")) {
			word = new Pada();
		}
		else if (qName.equals ("stem")){
			stem = new Stem();
			// Pairs the new stem with whatever word and root are current. Root is set only by a
			// root element opened earlier, so it may be null or left over from a previous one.
			solution.wordstems.add (new PadaStemRoot(word, stem, root));
			word.stems.add (stem);
		}
		else if (qName.equals ("root")) {
			root = new Root ();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The path still includes the closing element because pop runs last. Clearing the buffer
		// lets a later element with the same path start empty.
		String path = buildPath ();
		StringBuilder buffer = buffers.get (path);
		String value = "";
		if (buffer != null) {
			value = buffer.toString ().trim();
			buffer.setLength(0);
		}

		// The first matching test wins. Some tests use the element name alone and others a path
		// suffix, so text under word and under stem is told apart by its parent; buildPath below
		// yields the same string as path.
		if (qName.equals ("roman")) {
			ss.roman = value;
		}
		else if (qName.equals ("deva")) {
			ss.deva = value;
		}
		else if (path.endsWith ("solutions.link")) {
			ss.link = value;
		}
		else if (path.endsWith ("word.text")) {
			word.pada = value;
		}
		else if (qName.equals ("morphid")) {
			word.morphids.add (value);
		}
		else if (qName.equals ("sandhi")) {
			word.sandhi = value;
		}
		else if (buildPath ().endsWith ("stem.text")) {
			stem.stem = value;
		}
		else if (buildPath ().endsWith ("stem.link")) {
			stem.stemLink = value;
		}
		else if (buildPath ().endsWith ("stem.color")) {
			stem.color = value;
		}
		else if (qName.equals ("lexid")) {
			root.lexid = value;
		}
		else if (buildPath ().endsWith ("root.text")) {
			root.root = value;
		}
		else if (buildPath ().endsWith ("root.link")) {
			root.rootLink = value;
		}
		pop();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// One text node may arrive over several calls, so text is appended. Keying by full path
		// keeps a parent's text apart from its children's.
		String path = buildPath ();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder ();
			buffers.put (path, sb);
		}
		sb.append(new String (ch, start, length));
	}
}
