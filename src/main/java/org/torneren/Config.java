/*
 * Loads program paths from an XML file by SAX-parsing it, with this object as the handler.
 * startElement pushes each element name. characters appends text into a buffer keyed by the dotted
 * path of the open elements. endElement reads that buffer, stores the value in the matching public
 * field and then pops. All parsing happens inside the constructor, so the fields are filled once
 * it returns. Directory values get a trailing slash, and dataDirectory also sets textsDirectory
 * and transcoderDirectory.
 */
package org.torneren;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Configuration class - reads the XML configuration file.
 * 
 * Recognised elements below the root element config:
 * 
 * dataDirectory: Data directory; texts/ and transcoders/ are located below it
 * masterCatalog: Path to the master catalog file
 * imagesLayout: Path to the image layout file
 * imageAnnotations: Path to the directory containing the image annotations
 * catalogEntries:
 *    - original
 *    - withFacsimiles
 *    - HTML
 * images:
 *    - sitaAnnotated
 *    - reducedSitaAnnotated
 *    - cropped
 *    - reducedCropped
 * croppedXML:
 *    - original
 *    - repaired
 * utilities:
 *    - titusDirectory
 *    - SLDirectory
 *    - demo
 * 
 * Directory values are stored with a trailing slash.
 */
public class Config extends DefaultHandler2 implements SAXParserHandler, Serializable  {
	/**
	 * These fields hold parse-time state only; being transient, they are not serialised and come
	 * back null in a deserialised instance, while the path fields keep their values.
	 */
	transient Locator locator;
	transient ArrayList<String> pathStack;
	/**
	 * Text buffers keyed by dotted element path such as "config.images.cropped"; one buffer is
	 * reused for every element with the same path and is emptied after each read.
	 */
	transient Hashtable<String,StringBuilder> buffers;

	public String dataDirectory;
	public String transcoderDirectory;
	public String textsDirectory;
	public String masterCatalog;
	public String imagesLayout;
	public String imageAnnotations;
	public String catalogEntriesOriginal;
	public String catalogEntriesWithFacsimiles;
	public String catalogEntriesHTML;
	public String imagesSitaAnnotated;
	public String imagesSitaAnnotatedReduced;
	public String imagesCropped;
	public String imagesCroppedReduced;
	public String croppedXMLOriginal;
	public String croppedXMLRepaired;
	public String titusDirectory;
	public String SLDirectory;
	public String demoDirectory;
	
	/**
	 * Parses fileName synchronously, and SAX or I/O exceptions propagate to the caller.
	 * Unrecognised elements and all attributes are ignored, and a field whose element is absent
	 * stays null.
	 */
	public Config(String fileName) throws Exception {
	
		pathStack = new ArrayList<String>();
		buffers = new Hashtable<String,StringBuilder>();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		
		try {
			saxParser.parse(new File(fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	private void push(String qName) {
		pathStack.add(qName);
	}
	/**
	 * Returns null instead of failing on an empty stack; endElement ignores the returned name and
	 * relies on the document being well formed for it to match the closing element.
	 */
	private String pop() {
		int last = pathStack.size() - 1;
		String rc = null;
		if (last >= 0) {
			rc = pathStack.get(last);
			pathStack.remove(last);
		}
		return rc;
	}
	private String peek() {
		int last = pathStack.size() - 1;
		String rc = null;
		if (last >= 0)
			rc = pathStack.get(last);
		return rc;
	}
	/**
	 * Joins the open element names with dots, root first: config, utilities, demo gives
	 * "config.utilities.demo". This string is both the buffer key and what endElement compares
	 * against.
	 */
	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : pathStack) {
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}
	
	/**
	 * Requires setDocumentLocator to have been called; the line printed is the parser's position
	 * at the time of the callback.
	 */
	private void displayError(String msg) {
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}

	/**
	 * The three error callbacks only print the message and return without throwing.
	 */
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
	}
	/**
	 * Appends a slash only when one is missing: "/data" becomes "/data/", "/data/" stays as it is,
	 * and an empty element's value "" becomes "/".
	 */
	private String fixup(String s) {
		if (!s.endsWith("/")) {
			s += "/";
		}
		return s;
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The path is built before pop, so it still ends with qName and matches the key that
		// characters used for this element's text.
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		String value="";
		if (buffer != null) {
			// Text can arrive over several characters calls, so only here is the whole value
			// known. Trimming drops indentation whitespace, and resetting the buffer keeps a later
			// element with the same path from seeing this text.
			value = buffer.toString().trim();
			buffer.setLength(0);
		}
		// Example: "/srv/sl" gives dataDirectory "/srv/sl/", textsDirectory "/srv/sl/texts/" and
		// transcoderDirectory "/srv/sl/transcoders/".
		if (path.equals("config.dataDirectory")) {
			dataDirectory = fixup(value);
			textsDirectory = dataDirectory + "texts/";
			transcoderDirectory = dataDirectory + "transcoders/";
		} else if (path.equals("config.masterCatalog")) {
			// masterCatalog and imagesLayout are stored as given, so unlike the other fields they
			// get no trailing slash.
			masterCatalog = value;
		} else if (path.equals("config.imagesLayout")) {
			imagesLayout = value;
		} else if (path.equals("config.imageAnnotations")) {
			imageAnnotations = fixup(value);
		} else if (path.equals("config.catalogEntries.original")) {
			catalogEntriesOriginal = fixup(value);
		} else if (path.equals("config.catalogEntries.withFacsimiles")) {
			catalogEntriesWithFacsimiles = fixup(value);
		} else if (path.equals("config.catalogEntries.HTML")) {
			catalogEntriesHTML = fixup(value);
		} else if (path.equals("config.images.sitaAnnotated")) {
			imagesSitaAnnotated = fixup(value);
		} else if (path.equals("config.images.reducedSitaAnnotated")) {
			imagesSitaAnnotatedReduced = fixup(value);
		} else if (path.equals("config.images.cropped")) {
			imagesCropped = fixup(value);
		} else if (path.equals("config.images.reducedCropped")) {
			imagesCroppedReduced = fixup(value);
		} else if (path.equals("config.croppedXML.original")) {
			croppedXMLOriginal = fixup(value);
		} else if (path.equals("config.croppedXML.repaired")) {
			croppedXMLRepaired = fixup(value);
		} else if (path.equals("config.utilities.titusDirectory")) {
			titusDirectory = fixup(value);
		} else if (path.equals("config.utilities.SLDirectory")) {
			SLDirectory = fixup(value);
		} else if (path.equals("config.utilities.demo")) {
			demoDirectory = fixup(value);
		}
		pop();
	}

	/**
	 * Appends rather than assigns because the parser may split one text node over several calls.
	 * Whitespace between child elements lands in the parent's buffer, which endElement clears
	 * without using for paths it does not recognise.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		sb.append(new String(ch, start, length));
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
	}
	/**
	 * Lists every field in alphabetical order, one name=value per line; fields that were never set
	 * print as null.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("SLDirectory=%s\n", SLDirectory));
		sb.append(String.format("catalogEntriesHTML=%s\n", catalogEntriesHTML));
		sb.append(String.format("catalogEntriesOriginal=%s\n", catalogEntriesOriginal));
		sb.append(String.format("catalogEntriesWithFacsimiles=%s\n", catalogEntriesWithFacsimiles));
		sb.append(String.format("croppedXMLOriginal=%s\n", croppedXMLOriginal));
		sb.append(String.format("croppedXMLRepaired=%s\n", croppedXMLRepaired));
		sb.append(String.format("dataDirectory=%s\n", dataDirectory));
		sb.append(String.format("demoDirectory=%s\n", demoDirectory));
		sb.append(String.format("imageAnnotations=%s\n", imageAnnotations));
		sb.append(String.format("imagesCropped=%s\n", imagesCropped));
		sb.append(String.format("imagesCroppedReduced=%s\n", imagesCroppedReduced));
		sb.append(String.format("imagesLayout=%s\n", imagesLayout));
		sb.append(String.format("imagesSitaAnnotated=%s\n", imagesSitaAnnotated));
		sb.append(String.format("imagesSitaAnnotatedReduced=%s\n", imagesSitaAnnotatedReduced));
		sb.append(String.format("masterCatalog=%s\n", masterCatalog));
		sb.append(String.format("textsDirectory=%s\n", textsDirectory));
		sb.append(String.format("titusDirectory=%s\n", titusDirectory));
		sb.append(String.format("transcoderDirectory=%s\n", transcoderDirectory));
		return sb.toString();
	}
}
