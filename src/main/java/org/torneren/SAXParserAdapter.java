/*
 * A base SAX handler whose callbacks do nothing, for subclasses to override. It keeps a stack of
 * StackEntry objects for the open elements, a table of text buffers keyed by name, and helpers
 * that write elements back out as XML text into a StringBuilder. writeElement and writeElementEnd
 * share excerptionIndex. Each end call must follow its own start call with no other start call in
 * between, because a later start overwrites the index used to decide on a self-closing tag.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class SAXParserAdapter extends DefaultHandler2 
	implements SAXParserHandler
{
	protected transient Locator locator;
	protected transient ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
	protected transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
	
	/**
	 * The builder length just after the last start tag's '>'.
	 */
	int excerptionIndex = 0;
	
	protected void push (String qName, Attributes atts)
	{
		pathStack.add (new StackEntry (qName, atts));
	}
	
	protected void push (String qName, Attributes atts, int lineNumber)
	{
		pathStack.add (new StackEntry (qName, atts, lineNumber));
	}
	
	/**
	 * Returns null rather than throwing when the stack is empty, and peek does the same.
	 */
	protected StackEntry pop()
	{
		int last = pathStack.size() - 1;
		StackEntry top = null;
		
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		
		return top;
	}
	
	protected StackEntry peek()
	{
		int last = pathStack.size() - 1;
		StackEntry top = null;
		
		if (last >= 0) {
			top = pathStack.get(last);
		}
		
		return top;
	}
	
	/**
	 * Listed attributes are written first in the order given, then the remaining ones in document
	 * order. Attribute values are escaped.
	 */
	protected void writeElement (StringBuilder sb, String qName, 
		Attributes atts, ArrayList<String> order)
	{
		sb.append(String.format("<%s", qName));
		
		int len;
		
		// Names in order that are missing from atts are skipped. With atts b="2" a="1" and order
		// [a], the output is <x a="1" b="2">.
		if (order != null) {
			for (String attname: order) {
				String attvalue = atts.getValue(attname);
				if (attvalue != null)
					sb.append(String.format(" %s=\"%s\"", attname, escapeAttribute(attvalue)));
			}
	
			len = atts.getLength();
			for (int i = 0; i < len; i++) { // pick up any leftover attributes
				String attname = atts.getQName(i);
				if (!order.contains(attname))
					sb.append(String.format (" %s=\"%s\"", attname,  escapeAttribute(atts.getValue(i))));
			}
		} else {
			len = atts.getLength();
			for (int i = 0; i < len; i++) {
				String attname = atts.getQName(i);
				sb.append(String.format (" %s=\"%s\"", attname,  escapeAttribute(atts.getValue(i))));
			}
		}
		
		sb.append(">");
		
		excerptionIndex = sb.length();
	}
	
	private static String escapeAttribute(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	/**
	 * Writes a self-closing tag when nothing, or nothing but spaces, followed the start tag.
	 */
	protected void writeElementEnd (StringBuilder sb, String qName)
	{
		// With sb "<x a=\"1\">", the index is 9, the length of that text. If no text followed, the
		// '>' is dropped and "/>" is added.
		if (sb.length() == excerptionIndex) {
			sb.setLength(sb.length() - 1);
			sb.append ("/>");
		} else {
			int len;
			// Trailing spaces are skipped only to test for a blank body. When real text follows,
			// the closing tag is appended after the spaces, which are kept.
			for (len = sb.length() - 1; len > 0; len--) {
				if (sb.charAt(len) != ' ')
					break;
			}
			
			// For the same start tag plus two spaces, the scan stops at index 8, the '>'. So the
			// builder is cut back to 8 characters and ends in "/>".
			if (len == excerptionIndex - 1) {
				sb.setLength(len);
				sb.append ("/>");
			} else {
				sb.append(String.format("</%s>", qName));
			}
		}
	}
	
	/**
	 * Joins the qNames of the open elements with dots, outermost first, for example "a.b.c".
	 */
	protected String buildPath ()
	{
		StringBuilder sb = new StringBuilder ();
		
		String delim = "";
		
		for (StackEntry name: pathStack) {
			sb.append(String.format("%s%s", delim, name.qName));
			delim = ".";
		}
		
		return sb.toString();
	}
	
	/**
	 * locator is null until setDocumentLocator runs, and this would then throw
	 * NullPointerException.
	 */
	protected void displayError (String msg)
	{
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}
	
	@Override
	public void warning(SAXParseException exception) throws SAXException 
	{
		// These handlers print the message and do not throw, so warnings and recoverable errors
		// don't stop the parse.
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
	}

	@Override
	public void endElement (String uri, String localName, String qName)
			throws SAXException 
	{
	}

	@Override
	public void characters (char[] ch, int start, int length)
			throws SAXException
	{
	}
}
