/*
 * Loads schema.xml with SAX into tables of allowed element paths, attribute names, attribute value
 * lists and attribute patterns, each entry flagged false until referenced. validate is then called
 * for each element of another document with its dotted path and attributes. It marks the matching
 * schema entries true and records each undefined path, attribute name or value with the lines
 * where it occurs. reportUnused gathers the entries still false, and createDeltaFile writes them
 * and the recorded errors to schemaDelta.xml. The calls must therefore run in this order: parse,
 * validate per element, reportUnused, createDeltaFile.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Compare the rules in rules.xml with what is defined in schema.xml. 
 */
public class Validator extends SAXParserAdapter implements Comparator<Validator.ErrorInfo> {

    /**
     * One per distinct error key; lineNumbers gets an entry for each occurrence, repeats included.
     */
    public class ErrorInfo {
	String name;
	ArrayList<Integer> lineNumbers = new ArrayList<>();
    }

    public boolean parsed = true;

    String filename;


    ArrayList<String> rules = new ArrayList<>();

    /** The domain (@attribute) name is the hashtable key: value is a list of
	legal values for that domain.
    */
    public Hashtable<String, ArrayList<String>> attributeValues
	= new Hashtable<>();
    /**
     * Keys are "domain=value" from the schema, set false on load and true once validate meets that
     * value.
     */
    public Hashtable<String, Boolean> attributeValuesReferenced
	= new Hashtable<>();
    /**
     * Keyed by the attribute named on a patterns element; each list is tried in schema order.
     */
    public Hashtable<String, ArrayList<Regex>> regularExpressions
	= new Hashtable<>();
    public Hashtable<String, Boolean> regularExpressionsReferenced
	= new Hashtable<>();

    /**
     * Keys are the text of schema attribute elements, compared with the last path field joined to
     * the attribute, such as "rule@n".
     */
    public Hashtable<String, Boolean> attributeNames
	= new Hashtable<>();
    /**
     * Keys are schema path texts, compared with the last two fields of an element's dotted path.
     */
    public Hashtable<String, Boolean> shortPaths
	= new Hashtable<>();


    private Hashtable<String, ErrorInfo> errorAttributeValues = new Hashtable<>();
    private Hashtable<String, ErrorInfo> errorRegularExpressions = new Hashtable<>();
    private Hashtable<String, ErrorInfo> errorAttributeNames = new Hashtable<>();
    private Hashtable<String, ErrorInfo> errorPaths = new Hashtable<>();

    private ArrayList<String> unusedAttributeValues = new ArrayList<>();
    private ArrayList<String> unusedAttributeNames = new ArrayList<>();
    private ArrayList<String> unusedPaths = new ArrayList<>();


    private ArrayList<String> currentValueList;
    private ArrayList<Regex> currentPatternList;

    private String paniniDB;
    private String currentDomainName;
    private String currentPatternName;

    

    public Validator(String paniniDB) {
	this.paniniDB = paniniDB;
	filename = this.paniniDB + "schema.xml";
    }


    /**
     * Looks up the bare attribute name first, then "[parent]name" with parent the last path field:
     * path "grammar.rule" with name "type" tries "type", then "[rule]type". A name in neither
     * table gets no value check.
     */
    private void checkAttributeValue(int lineNumber, String path, String name, String value) {
	String key = null;

	ArrayList<String> valueList = attributeValues.get(name);
	if (valueList == null) {
	    String shortPath = createShortPath(path, 1);
	    name = String.format("[%s]%s", shortPath, name);
	    key = String.format("%s=%s", name, value);
	    valueList = attributeValues.get(name);
	    if (valueList != null) {
		key += "";				       
	    }
	} else {
	    key = String.format("%s=%s", name, value);
	}

	if (valueList != null) {
	    // Only keys loaded from the schema are marked, so a value missing from the schema never
	    // becomes an unused entry.
	    if (attributeValuesReferenced.get(key) != null) {
		attributeValuesReferenced.put(key, true);
	    }
	    String[] fields = null;

	    fields = new String[] { value };

	    for (String s : fields) {
		if (!valueList.contains(s)) {
		    String errorKey = String.format("%s=%s", name, s);
		    ErrorInfo ei = errorAttributeValues.get(errorKey);
		    if (ei == null) {
			ei = new ErrorInfo();
			ei.name = errorKey;
			errorAttributeValues.put(errorKey, ei);
		    }
		    ei.lineNumbers.add(lineNumber);
		}
	    }
	}
    }


    /** Is this the name of an attribute that has 
	a series of regular expressions?
	
	@param name     the attribute name (without the @) to look for
	@return boolean True if there is a list of patterns for the given attribute name
    */
    private boolean checkRegularExpression(int lineNumber, String path,
					   String name, String value) {
	// Falls back to "parent@name", unlike the bracketed form in checkAttributeValue. Returning
	// true tells validate to skip the value-list check. The value passes as soon as one pattern's
	// find succeeds.
	ArrayList<Regex> a = regularExpressions.get(name);

	if (a == null) {
	    String shortPath = createShortPath(path, 1);
	    name = String.format("%s@%s", shortPath, name);
	    a = regularExpressions.get(name);
	}
	    
	if (a != null) {
	    boolean found = false;
	    for (Regex re : a) {
		re.reset(value);
		if (re.find()) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		String errorKey = String.format("%s=%s", name, value);
		ErrorInfo ei = errorRegularExpressions.get(errorKey);
		if (ei == null) {
		    ei = new ErrorInfo();
		    ei.name = errorKey;
		    errorRegularExpressions.put(errorKey, ei);
		}
		ei.lineNumbers.add(lineNumber);
	    }

	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Adds to the unused lists without clearing them, so a second call repeats every entry. Each
     * Boolean compared with false is unboxed.
     */
    public void reportUnused() {

	Enumeration<String> keys;
	ArrayList<String> list;

	keys = shortPaths.keys();
	list = new ArrayList<>();
	while (keys.hasMoreElements()) {
	    String key = keys.nextElement();
	    if (shortPaths.get(key) == false) {
		list.add(key);
	    }
	}
	

	if (list.size() > 0) {
	    Collections.sort(list);
	    for (String s : list) {
		unusedPaths.add(s);
	    }
	}


	keys = attributeNames.keys();
	list = new ArrayList<>();
	while (keys.hasMoreElements()) {
	    String key = keys.nextElement();
	    if (attributeNames.get(key)== false) {
		list.add(key);
	    }
	}

	if (list.size() > 0) {
	    Collections.sort(list);
	    for (String s : list) {
		unusedAttributeNames.add(s);
	    }
	}


	keys = attributeValuesReferenced.keys();
	list = new ArrayList<>();
	while (keys.hasMoreElements()) {
	    String key = keys.nextElement();
	    if (attributeValuesReferenced.get(key) == false) {
		list.add(key);
	    }
	}
	
	if (list.size() > 0) {
	    Collections.sort(list);
	    for (String s : list) {
		unusedAttributeValues.add(s);
	    }
	}

    }


    public void validate(int lineNumber, String path, Attributes atts) {
	// The root element and an empty path are never checked.
	if (path.equals("grammar") ||
	    path.length() == 0) {
	    return;
	}

	// "grammar.rules.rule" becomes "rules.rule"; a one-field path is kept as it is.
	String shortpath = createShortPath(path, 2);


	if (shortPaths.get(shortpath) == null) {
	    ErrorInfo ei = errorPaths.get(shortpath);
	    if (ei == null) {
		ei = new ErrorInfo();
		ei.name = shortpath;
		errorPaths.put(shortpath, ei);
	    }
	    ei.lineNumbers.add(lineNumber);

	} else {
	    shortPaths.put(shortpath, true);
	}
	

	int len = atts.getLength();
	for (int i = 0; i < len; i++) {
	    String name = atts.getQName(i);
	    // Path "grammar.rule" with attribute "n" gives "grammar.rule@n", and the short form splits
	    // on dots to give "rule@n".
	    String key = String.format("%s@%s", path, name);
	    key = createShortPath(key, 1);

	    if (attributeNames.get(key) == null) {
		ErrorInfo ei = errorAttributeNames.get(key);
		if (ei == null) {
		    ei = new ErrorInfo();
		    ei.name = key;
		    errorAttributeNames.put(key, ei);
		}
		ei.lineNumbers.add(lineNumber);
	    } else {
		// The name is marked used even if its value then fails its check.
		attributeNames.put(key, true);  // Touched already

		// Patterns take precedence: a value list for the same attribute is not consulted when
		// patterns exist.
		if (checkRegularExpression(lineNumber, path, name, atts.getValue(i))) {
		    // Done
		} else {
		    checkAttributeValue(lineNumber, path, name, atts.getValue(i));
		}
	    }
	}

    }


    /**
     * len 1 gives the last dot-separated field and any other len the last two; a path without dots
     * is returned unchanged.
     */
    public String createShortPath(String path, int len) {	
	String[] fields = path.split("\\.");
	int numFields = fields.length;
	
	if (numFields == 1) { return path; }
	if (len == 1) { return fields[ numFields - 1 ]; }
	return String.format("%s.%s", fields[ numFields - 2], fields[ numFields - 1]);
    }



    /**
     * Unused entries are listed sorted by string; undefined ones are sorted by name within each
     * category. Pattern failures share the attributeValue tag with value-list failures, and line
     * numbers are not written.
     */
    public void createDeltaFile() throws Exception {
	BufferedWriter bw = IOAssistance.openWriter(paniniDB + "schemaDelta.xml");

	bw.write("<deltaFile>\n");

	bw.write("<!-- In schema.xml but not in rules.xml-->\n");
	bw.write(" <unused>\n");

	Collections.sort(unusedAttributeValues);
	for (String value : unusedAttributeValues) {
	    bw.write(String.format("  <attributeValue>%s</attributeValue>\n", value));
	}

	Collections.sort(unusedAttributeNames);
	for (String name : unusedAttributeNames) {
	    bw.write(String.format("  <attribute>%s</attribute>\n", name));
	}

	Collections.sort(unusedPaths);
	for (String name : unusedPaths) {
	    bw.write(String.format("  <path>%s</path>\n", name));
	}

	bw.write(" </unused>\n");


	bw.write("<!-- In rules.xml but not in schema.xml -->\n");
	bw.write(" <undefined>\n");

	writeUndefineds(bw, errorPaths, "path");
	writeUndefineds(bw, errorAttributeNames, "attributeName");
	writeUndefineds(bw, errorAttributeValues, "attributeValue");
	writeUndefineds(bw, errorRegularExpressions, "attributeValue");

	bw.write(" </undefined>\n");
	bw.write("</deltaFile>\n");
	bw.close();
    }


    private void writeUndefineds(BufferedWriter bw, Hashtable<String, ErrorInfo> table, 
				 String element)
	throws Exception {

	ArrayList<ErrorInfo> errors = new ArrayList<>();

	Enumeration<String> keys = table.keys();
	while (keys.hasMoreElements()) {
	    String key = keys.nextElement();
	    errors.add(table.get(key));
	}

	// This class is the Comparator, so errors sort by name.
	Collections.sort(errors, this);
	for (ErrorInfo ei : errors) {
	    bw.write(String.format("  <%s>%s</%s>\n", element, ei.name, element));
	}
    }


    public void parse() throws Exception {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	SAXParser saxParser = factory.newSAXParser();

	File f = null;

	try {
	    f = new File(filename);
	    saxParser.parse( f, this );
	} catch (Exception ex) {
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
	
	if (locator.getLineNumber() == 170) {
	    localName = null;
	}

	// A new list replaces any earlier one for the same attribute, so only the last values element
	// for it counts.
	if (qName.equals("values")) {
	    currentDomainName = atts.getValue("attribute");
	    currentValueList = new ArrayList<>();
	    attributeValues.put(currentDomainName, currentValueList);
	}

	else if (qName.equals("patterns")) {
	    currentPatternName = atts.getValue("attribute");
	    currentPatternList = new ArrayList<>();
	    regularExpressions.put(currentPatternName, currentPatternList);
	}
    }
    

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	String value = null;

	// Text buffered under this element's path is taken before pop and then cleared, so a later
	// sibling with the same path starts empty.
	String path = buildPath();
	StringBuilder sb = buffers.get(path);


	if (sb != null) {
	    value = sb.toString().trim();
	    sb.setLength(0);
	}

	if (value != null) {

	    if (qName.equals("value")) {
		// Duplicate values are kept once in the list; the referenced flag is reset to false either
		// way.
		if (!currentValueList.contains(value)) {
		    currentValueList.add(value);
		}

		String key = String.format("%s=%s", currentDomainName, value);
		attributeValuesReferenced.put(key, false);
	    }

	    else if (qName.equals("pattern")) {
		currentPatternList.add(new Regex("", value));
		String key = String.format("%s=%s", currentPatternName, value);
		regularExpressionsReferenced.put(key, false);
	    }	

	    else if (qName.equals("attribute")) {
		// Attribute names and paths start false and become true in validate when they are met.
		attributeNames.put(value, false);
	    }
	    else if (qName.equals("path")) {
		shortPaths.put(value, false);
	    }
	}

	pop();
    }


   @Override
   public void characters(char[] ch, int start, int end) {
        // As in the other handlers, the third parameter is a length.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        if (buffer == null) {
            buffer = new StringBuilder();
            buffers.put(path, buffer);
        }
        buffer.append(new String(ch, start, end));
    }



    @Override
    public int compare(ErrorInfo first, ErrorInfo second) {
	// Plain String order of the names, which are also the table keys.
	return first.name.compareTo(second.name);
    }

}
