/*
 * SAX handler that turns an XML analysis response into a list of AmbaPada. Element names are kept
 * on a stack, and the stack's dotted path keys the text buffers. Each closing sanskrit element
 * starts a new pada, and the h1, h2 and h3 strings that follow are collected until the next
 * sanskrit opening tag or the end of the document, where buildPada turns them into stems and
 * roots. Parsing runs inside the constructor, so getSentenceSolutions has its results as soon as
 * construction returns.
 */
package org.torneren.huet;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class AmbaParser extends DefaultHandler implements SAXParserHandler {
	/**
	 * Scheme names passed to Utils.convertWithPassThrough, with Devanagari as the source and Roman
	 * as the target.
	 */
	private final static String Roman = "roman";
	private final static String Devanagari = "deva";

	Locator locator;
	ArrayList<String> pathStack = new ArrayList<String>();
	/**
	 * Text is kept per dotted element path because SAX may deliver one element's text in several
	 * characters calls.
	 */
	Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
	ArrayList<AmbaPada> ambaData = new ArrayList<AmbaPada>();
	/**
	 * Strings gathered from the h1, h2 and h3 elements of the pada being built; buildPada clears
	 * them.
	 */
	ArrayList<String> h1 = new ArrayList<String>();
	ArrayList<String> h2 = new ArrayList<String>();
	ArrayList<String> h3 = new ArrayList<String>();
	Configuration config;
	int sanskritLine=0;
	AmbaPada currentPada;
	/**
	 * Each match contributes group 1, the run before a '{'; group 2 takes the rest up to a '/',
	 * and the slash is consumed. Example: "ab{x}/cd{y}" yields "ab" and "cd".
	 */
	Regex reH = new Regex("","([^{]+)([^/]+)/?");

	public AmbaParser(File file,Configuration config) throws Exception {
		this.config = config; 
		// Create a "parser factory" for creating SAX parsers
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// setFeature throws if the underlying parser does not recognise one of these features, and
		// construction then fails.
		disableExternalEntities(factory);
		// Now create a SAX parser.
		SAXParser saxParser = factory.newSAXParser();
		// Begin the parse
		try {
			saxParser.parse(file, this);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public AmbaParser(String xml,Configuration config) throws Exception {
		this.config = config;
		// Create a "parser factory" for creating SAX parsers
		SAXParserFactory factory = SAXParserFactory.newInstance();
		disableExternalEntities(factory);
		// Now create a SAX parser.
		SAXParser saxParser = factory.newSAXParser();
		// Begin the parse
		try {
			StringReader sr = new StringReader(xml);
			InputSource is = new InputSource(sr);
			saxParser.parse(is, this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	// Keep the parser from resolving external entities and DTDs.
	private static void disableExternalEntities(SAXParserFactory factory) throws Exception {
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Returns the same list the handler filled, not a copy.
	 */
	public ArrayList<AmbaPada> getSentenceSolutions() {
		return ambaData;
	}

	// Push an element on the stack.
	private void push(String qName) {
		pathStack.add(qName);
	}

	// Pop the top element from the stack.
	private String pop() {
		String top = null;
		int last = pathStack.size() - 1;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	// Just look at what's at the top of the stack.
	private String peek() {
		String top = null;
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
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}

	// Common error method.
	private void displayError(String msg) {
		// Relies on setDocumentLocator having run first. The three callbacks below print the
		// message and return without throwing.
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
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
		// Finalises the last pada, which no later sanskrit opening tag would trigger.
		if (currentPada!=null)
			buildPada();
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		push(qName);
		String path = buildPath();
		if (qName.equals("sanskrit")) {
			sanskritLine = locator.getLineNumber();
			// A new sanskrit element closes the previous pada, so that pada's collected strings
			// are applied before they can mix with the next word's.
			if (currentPada!=null)
				buildPada();
		}
	}
	
	/**
	 * Pairs h2[i] as a stem with h3[i] as its root, up to the length of the shorter list, and
	 * skips a root that equals the stem or is already present. h1 entries then become root-less
	 * stems if they are missing. Example, assuming convertToEntity leaves plain letters unchanged:
	 * h2 [a, a] and h3 [b, a] give stem a with root b only.
	 */
	private void buildPada() {
		if (h2.size() != h3.size()) 
			;
		int len = h2.size();
		if (len > h3.size())
			len = h3.size();
		currentPada.pada = Utils.convertToEntity(currentPada.pada);
		for (int i = 0; i < len; i++) {
			String sh2 = Utils.convertToEntity(h2.get(i));
			String sh3 = Utils.convertToEntity(h3.get(i));

			AmbaStem as = currentPada.findStem(sh2);
			if (as==null) {
				as=new AmbaStem(sh2);
				currentPada.addStem(as);
			}
			if (!as.stem.equals(sh3) && !as.roots.contains(sh3))
				as.addRoot(sh3);
		}
		len = h1.size();
		for (int i=0;i<len;i++) {
			String sh1 = Utils.convertToEntity(h1.get(i));
			if (currentPada.findStem(sh1)==null)
				currentPada.addStem(sh1);
		}
		// Now go through everything and fix up the stems and roots using the stem map
		for (AmbaStem stem : currentPada.stems) {
			// Stems and roots are both looked up in config.mapStems, and strings with no mapping
			// stay as they are.
			stem.stem = map(config.mapStems, stem.stem);
			len=stem.roots.size();
			for (int i=0;i<len;i++) {
				String root = stem.roots.get(i);
				stem.roots.set(i, map(config.mapStems,root));
			}
		}
		// Clearing here keeps the strings of one pada from leaking into the next.
		h1.clear();
		h2.clear();
		h3.clear();
	}
	
	private String map(Map mapping,String text) {
		String mapped = mapping.map.get(text);
		if (mapped!=null)
			return mapped;
		return text;
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String path = buildPath();
		String value = "";
		if (buffers.get(path)!=null) {
			value = buffers.get(path).toString().trim();
			// Resetting the buffer lets a later element with the same path start empty.
			buffers.get(path).setLength(0);
		}
		value = value.replace("//","/");
		
		if (qName.equals("sanskrit")) {
			// The pada is added to the list at once, and buildPada later edits this same object in
			// place.
			currentPada = new AmbaPada(Utils.convertWithPassThrough(value, Devanagari, Roman));
			ambaData.add(currentPada);
		} else if (qName.equals("h1")) {
			reH.reset(value);
			while (reH.find()) {
				String stem = reH.getGroup(1);
				h1.add(Utils.convertWithPassThrough(stem, Devanagari, Roman));
			}
		} else if (qName.equals("h2")) {
			reH.reset(value);
			while (reH.find()) {
				String stem = reH.getGroup(1);
				h2.add(Utils.convertWithPassThrough(stem, Devanagari, Roman));
			}
		} else if (qName.equals("h3")) {
			reH.reset(value);
			while (reH.find()) {
				String stem = reH.getGroup(1);
				h3.add(Utils.convertWithPassThrough(stem, Devanagari, Roman));
			}
		}
		// Popping last keeps buildPath above in step with the element being closed.
		pop();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		sb.append((new String(ch, start, length)));
	}
}
