/*
 * Reads schemaDelta.xml, the file Validator.createDeltaFile writes, back into six public lists.
 * The start tags unused and undefined set a mode, and at each end tag the element's trimmed text
 * is added to the unused or undefined list for its tag. Attribute names come from attribute
 * elements in the unused section and attributeName elements in the undefined one. Pattern
 * failures, also written as attributeValue, end up in undefinedAttributeValues.
 */
package org.torneren.panini;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ValidatorDelta extends SAXParserAdapter implements Comparator<String> {
    /**
     * Values for mode; mode starts at 0, so text before either section start tag is not stored.
     */
    private static int UNUSED = 1;
    private static int UNDEFINED = 2;

    public boolean parsed = true;

    String paniniDB;
    String fileDelta;
    int mode = 0;


    public ArrayList<String> unusedAttributeNames = new ArrayList<>();
    public ArrayList<String> unusedPaths = new ArrayList<>();
    public ArrayList<String> unusedAttributeValues = new ArrayList<>();

    public ArrayList<String> undefinedAttributeNames = new ArrayList<>();
    public ArrayList<String> undefinedPaths = new ArrayList<>();
    public ArrayList<String> undefinedAttributeValues = new ArrayList<>();


    public ValidatorDelta(String paniniDB) {
	this.paniniDB = paniniDB;
	// paniniDB is used as a plain prefix, so it must end with a path separator.
	fileDelta = this.paniniDB + "schemaDelta.xml";
    }


    public void parse() throws Exception {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	SAXParser saxParser = factory.newSAXParser();

	File f = null;

	try {
	    f = new File(fileDelta);
	    saxParser.parse( f, this );
	} catch (Exception ex) {
	    // On failure the lists keep whatever was read before the error.
	    parsed = false;
	    System.out.format("%d. %s: %s\n", locator.getLineNumber(), 
			      f != null ? f.getName() : "schema.xml",
			      ex.toString());
	}
    }


    @Override
    public void startDocument ()  throws SAXException { }


    @Override
    public void endDocument () throws SAXException { }


    @Override
    public void startElement (String uri, String localName,
			      String qName, Attributes atts) throws SAXException {

	push(qName, atts);
	
	if (qName.equals("unused")) {
	    mode = UNUSED;
	}

	else if (qName.equals("undefined")) {
	    mode = UNDEFINED;
	}

    }
    

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

	if (locator.getLineNumber() == 137) {
	    localName = null;
	}


	String value = null;

	// Text is read under the element's own path before pop and cleared after, so repeated tags
	// with the same path do not run together.
	String path = buildPath();
	StringBuilder sb = buffers.get(path);

	if (sb != null) {
	    value = sb.toString().trim();
	    sb.setLength(0);
	}

	if (value != null) {

	    // The mode is never reset at a section's end tag, so it holds until the other section
	    // starts.
	    if (mode == UNUSED) {
		if (qName.equals("attribute")) {
		    unusedAttributeNames.add(value);
		}

		else if (qName.equals("path")) {
		    unusedPaths.add(value);
		}
		
		else if (qName.equals("attributeValue")) {
		    unusedAttributeValues.add(value);
		}
	    }

	    else if (mode == UNDEFINED) {
		if (qName.equals("attributeName")) {
		    undefinedAttributeNames.add(value);
		}

		else if (qName.equals("path")) {
		    undefinedPaths.add(value);
		}
		
		else if (qName.equals("attributeValue")) {
		    undefinedAttributeValues.add(value);
		}
	    }
	}

	pop();

    }


   @Override
   public void characters(char[] ch, int start, int end) {
        // The third parameter is a length, as new String(char[], offset, count) uses it.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        if (buffer == null) {
            buffer = new StringBuilder();
            buffers.put(path, buffer);
        }
        buffer.append(new String(ch, start, end));
    }


    @Override
    public int compare(String first, String second) {
	throw new UnsupportedOperationException("Not supported yet.");
    }
}
