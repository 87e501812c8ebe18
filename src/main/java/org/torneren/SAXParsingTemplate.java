/*
 * Parses an XML file entirely inside its constructor, with itself as the handler. startElement
 * pushes each qName. characters appends text to a buffer keyed by the dotted path of open
 * elements. endElement trims and clears that path's buffer before popping, so the path still
 * includes the element being closed.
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

public class SAXParsingTemplate extends DefaultHandler2
	implements SAXParserHandler, Serializable
{
	/**
	 * These fields are transient, so after deserialization they are null and the callbacks would
	 * throw.
	 */
	transient Locator locator;
	transient ArrayList<String> pathStack = new ArrayList<String>();
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder> ();
	
	public SAXParsingTemplate (String fileName) throws Exception
	{
		// Field initializers run before this body, so pathStack and buffers already exist when the
		// parser starts calling back.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// keep external entities from being resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		SAXParser saxParser = factory.newSAXParser();
		
		try {
			saxParser.parse (new File(fileName), this);
		} catch (Exception ex) {
			// The exception is rethrown unchanged, so parse errors reach the caller of the
			// constructor.
			throw ex;
		}
	}
	
	private void push (String qName)
	{
		pathStack.add (qName);
		
	}
	
	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	private String pop()
	{
		int last = pathStack.size() - 1;
		String top = null;
		
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		
		return top;
	}
	
	private String peek()
	{
		int last = pathStack.size() - 1;
		String top = null;
		
		if (last >= 0) {
			top = pathStack.get(last);
		}
		
		return top;
	}
	
	private String buildPath ()
	{
		StringBuilder sb = new StringBuilder ();
		
		String delim = "";
		
		for (String name: pathStack) {
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		
		return sb.toString();
	}
	
	private void displayError (String msg)
	{
		// Prints with the line the locator reports. Warnings and errors are only printed here,
		// never rethrown.
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}

	
	/*
	 * SAXParserHandler interface routines
	 */
	@Override
	public void warning(SAXParseException exception) throws SAXException 
	{
		displayError (exception.getMessage());
	}

	@Override
	public void error(SAXParseException exception) throws SAXException 
	{
		displayError (exception.getMessage());
	}

	@Override
	public void fatalError(SAXParseException exception)	throws SAXException 
	{
		displayError (exception.getMessage());
	}

	@Override
	public void setDocumentLocator (Locator locator) 
	{
		this.locator = locator;
	}

	@Override
	public void startDocument() throws SAXException 
	{
	}

	@Override
	public void endDocument() throws SAXException 
	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException	
	{
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException 
	{
	}

	@Override
	public void startElement (String uri, String localName, String qName, Attributes atts)
			throws SAXException 
	{
		push(qName);
	}

	@Override
	public void endElement (String uri, String localName, String qName)
			throws SAXException 
	{	
		String path = buildPath();
		// Sibling elements with the same name share one buffer. For <a><b>x</b><b>y</b></a>, "a.b"
		// holds "x", is cleared at the first </b>, then holds "y".
		StringBuilder buffer = buffers.get(path);
		
		String value = "";
		
		if (buffer != null) {
			value = buffer.toString().trim();
			buffer.setLength(0);
		}
		
		pop();
	}

	@Override
	public void characters (char[] ch, int start, int length)
			throws SAXException
	{
		// The parser may deliver one element's text in several calls, so each call appends. Text
		// in an element before and after a child lands in the same buffer.
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		sb.append(new String(ch, start, length));
	}

	/**
	 * XML comments are ignored.
	 */
	@Override
	public void comment (char[] ch, int start, int length) throws SAXException 
	{
	
	}
}
