/*
 * Reads penndb/mergedV2.xml with SAX and writes one table of stem forms to two files under
 * localDirectory: tables/prAtipadikas.xml and scripts/prAtipadikas.js. A prat element sets
 * currentForm from its slp attribute, and its end clears it. Each attribute element inside a prat
 * whose name and value pass the static attributes table creates a DerivationState for that form.
 * That state is bound to a shared PaniniRules and filled with attribute details, then init runs a
 * fixed rule sequence on it. The result is written at once to both files. startDocument must run
 * first, since it opens both writers and creates the rules object.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Table_prAtipadika extends SAXParserAdapter {

    private PaniniRules pr;
    private String paniniDB;
    private String localDirectory;
    private String mergedV2;
    private String outputTableXML;
    private String outputTableJS;
    private BufferedWriter bwXML;
    private BufferedWriter bwJS;
    private String delimJS = " ";
    private String delimXML = " ";
    private String currentForm;
    /**
     * Keyed by form. Once a key exists, later attribute elements for that form are skipped, so a
     * form gets entries only from the first attribute element that qualifies.
     */
    private Hashtable<String, DerivationState> prats = new Hashtable<String, DerivationState>();
    private DerivationState currentState;
    /**
     * Maps an attribute name to the values it accepts. A "*" as the first value accepts any value;
     * names missing from the table are ignored.
     */
    private static final Hashtable<String, ArrayList<String>> attributes = new Hashtable<String, ArrayList<String>>();
    static {
        ArrayList<String> list;

        list = new ArrayList<String>();
        list.add("pratyaya");
        list.add("prAtipadika");
        list.add("DAtu");
        attributes.put("saYjYA", list);

        list = new ArrayList<String>();
        list.add("*");
        attributes.put("gaRa", list);

        list = new ArrayList<String>();
        list.add("Agama");
        list.add("Sabda");
        attributes.put("varga", list);
    }


    public Table_prAtipadika(String paniniDB, String localDirectory)
	{
	this.paniniDB = paniniDB;
	this.localDirectory = localDirectory;
	// The paths are joined by plain concatenation, so paniniDB and localDirectory must already end
	// with a path separator.
	mergedV2 = paniniDB + "penndb/mergedV2.xml";
	outputTableXML = localDirectory + "tables/prAtipadikas.xml";
	outputTableJS = localDirectory + "scripts/prAtipadikas.js";

	}

    public void parse()
	throws Exception
	{
	SAXParserFactory factory = SAXParserFactory.newInstance();
	SAXParser saxParser = factory.newSAXParser();

	try {
	saxParser.parse(new File(mergedV2), this);
	}
	catch (Exception ex) {
	// Parse failures are printed with the locator's current line and not rethrown, so parse()
	// returns normally.
	System.out.format("%d. %s: %s\n", locator.getLineNumber(), mergedV2, ex.toString());
	}
	}

    public void startDocument()
	throws SAXException
	{
	try {
	bwXML = IOAssistance.openWriter(outputTableXML);
	bwJS = IOAssistance.openWriter(outputTableJS);
	bwXML.write("<prAtipadikas>\n");
	bwJS.write("var prAtipadikas = [\n");

	// A single rules object serves the whole document, and each new state is attached to it
	// through setState.
	pr = new PaniniRules();
	}
	catch(Exception ex)
	    {
	    throw new SAXException(ex);
	    }
	}

    public void endDocument()
	throws SAXException
	{
	try {
	bwXML.write("</prAtipadikas>\n");
	bwJS.write("];\n");
	bwXML.close();
	bwJS.close();
	}
	catch(Exception ex)
	    {
	    throw new SAXException(ex);
	    }
	}



    public void startElement(String uri,
			     String localName,
			     String qName,
			     Attributes atts)
	throws SAXException
	{
	push(qName, atts);

	if (locator.getLineNumber() == 389)
	    localName = null;

	if (qName.equals("attribute"))
	    {
	    String attname;
	    String attvalue;

	    // A form already in prats, or no form outside any prat, skips the whole attribute
	    // element, including any other attributes on it.
	    if (currentForm == null || prats.get(currentForm) != null)
		return;

	    int len = atts.getLength();
	    for(int i = 0; i < len; i++)
		{
		attname = atts.getQName(i);
		attvalue = atts.getValue(i);

		ArrayList<String> klasses = attributes.get(attname);
		if (klasses == null)
		    continue;
		// Example: gaRa="anything" passes because its list starts with "*", but saYjYA="it" is
		// skipped because "it" is not in its list.
		if (! klasses.get(0).equals("*") && ! klasses.contains(attvalue))
		    continue;

		currentState = new DerivationState(currentForm);
		// setState must come before init, because init reads pr.state.phone.
		pr.setState(currentState);
		prats.put(currentForm, currentState);

		int offset = 0;
		int length = currentForm.length();
				
		if (attname.equals("saYjYA") && attvalue.equals("DAtu"))
		    {
		    // If the form is missing from the DAtu index, no details are added here, yet init
		    // still runs and an entry is still written.
		    DAtu datu = ParserDAtu.DAtuIndex.get(currentForm);
		    if  (datu != null)
			{
			// Details are added in a fixed order: gaRa BUvAdi, then the index entry's own gaRa,
			// then each Pala sense, then saYjYA DAtu carrying the slp property.
			currentState.attributes.add(new AttributeDetails("gaRa", "BUvAdi", 
									 offset, length, "DAtupAWa"));
			if (datu.gaRa != null)
			    currentState.attributes.add(new AttributeDetails("gaRa", datu.gaRa, 
									     offset, length, "DAtupAWa"));

			if (datu.sense != null)
			    {
			    for(String s : datu.sense)
				currentState.attributes.add(new AttributeDetails("Pala", s, offset, length, "DAtupAWa"));
			    }

			AttributeDetails att = new AttributeDetails("saYjYA", "DAtu", 
								    offset, length, "A3.1.1");

			PropertyInfo pi = new PropertyInfo("slp", datu.slp1);
			att.properties.add(pi);
			currentState.attributes.add(att);
			}
		    }
		else
		    {		    
		    currentState.attributes.add(new AttributeDetails(attname, attvalue, 
								     offset, length, "DAtupAWa"));
		    }

		init(attname, attvalue);
		try {
		bwJS.write(delimJS);
		// The first entry is preceded by a single space and every later one by a comma and
		// newline, so the JS array gets no trailing comma.
		delimJS = ",\n ";	
		bwJS.write(currentState.toJS());

		bwXML.write(delimXML);
		delimXML = "\n ";
		bwXML.write(currentState.toXML());
		}
		catch (Exception ex) { System.out.println("Why? In Table_prAtipadika, startElement"); }
		}
	    }
	else if (qName.equals("prat"))
	    {
	    currentForm = atts.getValue("slp");
	    }
	}


    /**
     * Runs a fixed sequence of rule methods on pr's current state. It adds the klass/value pair
     * tagged "updadeSa" before the A13 group and tagged "bare" after it, each spanning offset 0 to
     * the phone length read at that call.
     */
    private void init(String klass, String value)
	{
	pr.A11008();
	pr.A12029();
	pr.A12030();
	pr.A12031();
	pr.addAttribute(klass, value, "updadeSa", pr.state.phone, 0, pr.state.phone.length(), "upadeSa_p6");

	pr.A13002();
	pr.A13003();
	pr.A13004();
	pr.A13005();
	pr.A13006();
	pr.A13007();
	pr.A13008();
	pr.A13009();

	pr.addAttribute(klass, value, "bare", pr.state.phone, 0, pr.state.phone.length(), "upadeSa_p6");
	}

    public void endElement(String uri, String localName, String qName)
	throws SAXException
	{
	if (qName.equals("prat"))
	    {
	    // With currentForm null, attribute elements outside any prat are skipped by the check in
	    // startElement.
	    currentForm = null;
	    }


	pop();
	}


    public void characters(char[] ch, int start, int length)
	throws SAXException
	{
	String path = buildPath();

	// Text is collected per element path, so text that arrives over several callbacks for one
	// element ends up in a single buffer.
	StringBuilder buffer = buffers.get(path);
	if (buffer == null)
	    {
	    buffer = new StringBuilder();
	    buffers.put(path, buffer);
	    }

	buffer.append(new String(ch, start, length));
	}


}
