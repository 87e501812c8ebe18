/*
 * Declares the SAX content and error callbacks that both handler classes implement, so either one
 * can be held through this single type.
 */
package org.torneren;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public interface SAXParserHandler 
{
	void warning(SAXParseException exception) throws SAXException;
	void error(SAXParseException exception) throws SAXException;
	void fatalError(SAXParseException exception) throws SAXException;
	/**
	 * Implementations keep this locator so their error messages can report line numbers.
	 */
	void setDocumentLocator (Locator locator);
	void startDocument() throws SAXException;
	void endDocument() throws SAXException;
	void startPrefixMapping(String prefix, String uri) throws SAXException;
	void endPrefixMapping(String prefix) throws SAXException;
	void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException;
	void endElement (String uri, String localName, String qName) throws SAXException;
	void characters (char[] ch, int start, int length) throws SAXException;
}
