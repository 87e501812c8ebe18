/*
 * Parses a table document with SAX as soon as it is built, and turns each row into two lookup
 * entries. The column-4 text maps to the column-3 text in hSH, and the column-5 text is stored
 * under the column-4 text in hUH. Element names form a dotted path stack, and character data is
 * collected in a buffer per path, which is read and cleared when a td ends. Cells are numbered by
 * counting td starts since the last tr, so each row's columns must arrive in order. Parse problems
 * are only printed with the locator's line number.
 */
package org.torneren.huet;

import java.io.File;
import java.io.Serializable;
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

/*
 * Parses the terminology tables and computes:
 *   - translation table SH -> SL (third and fourth columns)
 *   - translation table SH -> UH (fourth and fifth columns)
 */

public class HTMLParser extends DefaultHandler implements SAXParserHandler,Serializable {

	transient Locator locator;

	transient ArrayList<String> pathStack = new ArrayList<String>();
	/**
	 * Keyed by dotted element path, for example "html.body.table.tr.td"; every cell at the same
	 * path shares one buffer, which is emptied after each td is read.
	 */
	transient Hashtable<String,StringBuilder> buffers = new Hashtable<String,StringBuilder>();
	
	/**
	 * SH text (column 4) to SL text (column 3); a repeated key keeps the last row's value.
	 */
	Hashtable<String,String> hSH = new Hashtable<String,String>();
	Hashtable<String,String> hUH = new Hashtable<String,String>();
	
	/**
	 * Reset at each tr and incremented at each td start, so the first cell of a row is 1.
	 */
	transient int colCount = 0;
	transient String valueSL, valueSH, valueUH;
	
	public HTMLParser(String fileName) throws Exception {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();

		try {
			// Any parse exception reaches the caller, leaving the tables with whatever rows were
			// read before it.
			saxParser.parse(new File(fileName), this);
		} catch(Exception ex) {
			throw ex;
		}
		
	}
	
	public Hashtable<String,String> getSHtoSL() {
		return hSH;
	}
	
	public Hashtable<String,String> getSHtoUH() {
		return hUH;
	}
	
	
	private void push(String qName) {
		pathStack.add(qName);
	}

	private String pop() {
		int last = pathStack.size() -1;
		String top = null;
		if (last >= 0) {	
			top = pathStack.get(last);
			pathStack.remove(last);
		}

		return top;
	}
	
	private String peek() {
		
		int last = pathStack.size() -1;
		String top = null;
		if (last >= 0) {	
			top = pathStack.get(last);
		}
		return top;
	}
	
	private String buildPath() {

		StringBuilder sb = new StringBuilder();
		String delim = "";
		for(String s : pathStack) {
			sb.append(String.format("%s%s",delim,s));
			delim = ".";
		}
		return sb.toString();

	}
	
	private void displayError(String msg) {
	    // Needs setDocumentLocator to have been called first, which the parser does before any
	    // other event.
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

		public void startElement(String uri, String localName, String qName, 
				Attributes atts) throws SAXException {

			 push(qName);

			 String path = buildPath();
			 
			 if (qName.equals("tr")) {
				 colCount = 0;
			 } else if (qName.equals("td")) {
				 colCount++;
			 }
			
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {

			// The path is built before pop, so it still ends in this td and finds the cell's own
			// buffer.
			if (qName.equals("td")) {
				String path = buildPath();
				String value = "";
				if (buffers.get(path) != null) {
					value = buffers.get(path).toString().trim();
					buffers.get(path).setLength(0);
				}
				if (colCount == 3) {
					valueSL = value;
				} else if (colCount == 4) {
					valueSH = value;
					// Uses the column-3 value seen earlier; in a row with no third cell it still
					// holds the last row's value.
					hSH.put(value, valueSL);
				} else if (colCount == 5) {
					valueUH = value;
					// Keyed by the column-4 value of the same row, which is why column 4 must come
					// before column 5.
					hUH.put(valueSH, valueUH);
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
			// Text may arrive in several chunks for one element, so each chunk is appended rather
			// than replacing the buffer.
			sb.append(new String(ch,start,length));
		}
}
