/*
 * Reads penndb/mergedV2.xml with SAX and builds the pratyayas table under localDirectory.
 * startElement tracks the current sutra number, pada number, prat number and form, and collects
 * the details of each attribute element. When a prat ends, executeRules decides from that context
 * whether it is a pratyaya, and if so builds its DerivationState, runs a rule sequence and keeps
 * the state. Only endDocument writes: it first runs group rules over the gathered vibhakti and
 * verbal states, then writes every kept state as XML and as a JS array.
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

public class Table_pratyayas extends SAXParserAdapter {

    private PaniniRules pr;
    /**
     * Details of the current prat's attribute elements, cleared when the prat ends.
     */
    private ArrayList<AttributeDetails> currentAttributes = new ArrayList<AttributeDetails>();
    private int currentPratLineNumber;
    /**
     * doInit, initIndex, initName and initValue record the last attribute that passed the table in
     * the current prat. endElement resets them.
     */
    private boolean doInit;
    private int initIndex = -1;
    private String initName;
    private String initValue;
    private String paniniDB;
    private String localDirectory;
    private String mergedV2;
    private String outputTableXML;
    private String outputTableJS;
    private BufferedWriter bwXML;
    private BufferedWriter bwJS;
    private String currentSutraNumber;
    private int currentPadaNumber;
    private int currentPratNum;
    private String currentForm;
    private DerivationState currentState;
    /**
     * States from 4.1.2 go to viBaktiStates and states from 3.4.78 go to verbalStates.
     * tableEntries holds every state that executeRules accepted, in document order.
     */
    private ArrayList<DerivationState> viBaktiStates = new ArrayList<DerivationState>();
    private ArrayList<DerivationState> verbalStates = new ArrayList<DerivationState>();
    private ArrayList<DerivationState> tableEntries = new ArrayList<DerivationState>();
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

    public Table_pratyayas(String paniniDB, String localDirectory)
	{
	this.paniniDB = paniniDB;
	this.localDirectory = localDirectory;
	mergedV2 = paniniDB + "penndb/mergedV2.xml";
	outputTableXML = localDirectory + "tables/pratyayas.xml";
	outputTableJS = localDirectory + "scripts/pratyayas.js";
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
	System.out.format("%d. %s: %s\n", locator.getLineNumber(), mergedV2, ex.toString());
	}
	}

    public void startDocument()
	throws SAXException
	{
	try {
	bwXML = IOAssistance.openWriter(outputTableXML);
	bwJS = IOAssistance.openWriter(outputTableJS);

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
	// These group rules run only after the whole document is read, so they see every collected
	// state. tiN and taN both run over the same verbalStates list.
	pr.a14104p(viBaktiStates);
	pr.A11071_2("sup", viBaktiStates, 
		    new QueryPratipadika("41002", "1", "1-21"), paniniDB, localDirectory);

	pr.A11071_2("tiN", verbalStates, 
		    new QueryPratipadika("34078", "1", "1-18"), paniniDB, localDirectory);

	pr.A11071_2("taN", verbalStates, 
		    new QueryPratipadika("34078", "1", "1-18"), paniniDB, localDirectory);
	bwXML.write("<entries table=\"pratyayas\">\n");	
	bwJS.write("var pratyayas = [\n ");

	for(DerivationState ds : tableEntries)
	    {
	    bwXML.write(ds.toXML());
	    bwXML.write("\n");

	    bwJS.write(ds.toJS());
	    bwJS.write(",\n ");
	    }
	bwXML.write("</entries>");	
	bwJS.write("\n]");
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
	buildPath();

	if (locator.getLineNumber() == 9)
	    localName = null;

	if (qName.equals("sutra"))
	    {
	    currentSutraNumber = atts.getValue("n");
	    }
	else if (qName.equals("pada"))
	    {
	    currentPadaNumber = Integer.parseInt(atts.getValue("n"));
	    }
	else if (qName.equals("prat"))
	    {
	    currentPratLineNumber = locator.getLineNumber();

	    String pratNum = atts.getValue("n");
	    // Example: n="12" gives 12, while n="3.1" gives -1, which executeRules rejects at once.
	    if (! pratNum.contains("."))
		{
		currentPratNum = Integer.parseInt(pratNum);
		}
	    else
		{
		currentPratNum = -1;
		}


	    currentForm = atts.getValue("form");
	    }
	else if (qName.equals("attribute"))
	    {
	    String value;


	    int len = atts.getLength();

	    String attname = null;
	    String attvalue = null;

	    int offset = 0;
	    // offset defaults to 0 and length to the whole form unless the element gives them. This
	    // relies on currentForm being set by an enclosing prat that has a form attribute.
	    int length = currentForm.length();

	    for(int i = 0; i < len; i++)
		{
		String name = atts.getQName(i);
		value = atts.getValue(name);

		if (name.equals("offset"))
		    {
		    offset = Integer.parseInt(value);
		    }
		else if (name.equals("length"))
		    {
		    length = Integer.parseInt(value);
		    }
		else
		    {
		    // Every attribute other than offset and length overwrites attname and attvalue, so
		    // only the last one becomes the detail added after the loop. It is added even if it
		    // failed the table check, since continue only skips the init bookkeeping.
		    attname = name;
		    attvalue = value;

		    ArrayList<String> klasses = attributes.get(name);
		    if (klasses == null)
			continue;
		    // Membership is tested literally here, so gaRa qualifies only when its value is
		    // exactly "*".
		    if (! klasses.contains(attvalue))
			continue;

		    if (attvalue.equals("DAtu"))
			{
			// Example: saYjYA="DAtu" with an empty list puts BUvAdi at index 0. initIndex becomes
			// 1, which is where the saYjYA detail lands after the loop.
			currentAttributes.add(new AttributeDetails("gaRa", "BUvAdi", 
								   0, currentForm.length(), "DAtupatha"));
			}

		    doInit = true;
		    initIndex = currentAttributes.size();
		    initName = attname;
		    initValue = attvalue;
		    }
		}

	    if (attname != null)
		{
		currentAttributes.add(new AttributeDetails(attname, attvalue, 
						    offset, length, "PaniniDB"));
		}
	    else
		{
		System.out.println("why");
		}

	    }
	}

    private void doInitialization()
	{
	// The existing state is reused only while its phone still equals the current form; otherwise a
	// new state is made, stamped with the prat's line and bound to pr.
	if (currentState == null || ! currentState.phone.equals(currentForm))
	    {
	    currentState = new DerivationState(currentForm);
	    currentState.lineNumber = currentPratLineNumber;
	    currentState.phone = currentForm;
	    pr.setState(currentState);
	    }

	if (doInit)
	    {
	    if (initIndex != -1)
		{
		if (pr.state.attributes.size() != 0)
		    System.out.println("Why? in Table_pratyayas.doInitialization");
		// The detail that triggered initialization goes in first and is removed from the list so
		// the loop below doesn't add it twice. The others follow, with saYjYA "it" details first
		// getting a marked=0 property.
		pr.addAttribute(currentAttributes.get(initIndex));
		currentAttributes.remove(initIndex);
		}

	    for(AttributeDetails ad : currentAttributes)
		{
		if (ad.klass.equals("saYjYA") && ad.value.equals("it"))
		    {
		    PropertyInfo pi = new PropertyInfo("marked", "0");
		    ad.properties.add(pi);
		    }
		pr.addAttribute(ad);
		}


	    PaniniRules.init(pr, initName, initValue, currentForm);
	    }
	}

    private boolean executeRules()
	{
	// A dotted prat number never yields a table entry.
	if (currentPratNum == -1)
	    return false;

	boolean isPratyaya = false;

	if (currentState == null)
	    {
	    currentState = new DerivationState(currentForm);
	    currentState.lineNumber = currentPratLineNumber;
	    pr.setState(currentState);
	    }

	// Only these five sutra, pada and prat-number combinations count as pratyayas. Example: sutra
	// 3.4.78, pada 1, prat 12 initializes, joins verbalStates, then runs A14099, A14100 (12 ≥ 10),
	// A14101, A14102 and A14104, then A11022 and A11026.
	if (currentSutraNumber.equals("3.2.106")
	    && currentPadaNumber == 2
	    && currentPratNum == 0)
	    {
	    doInitialization();
	    pr.A14099();
	    pr.A14100();
	    isPratyaya = true;
	    }
	else if (currentSutraNumber.equals("3.2.107")
	    && currentPadaNumber == 1
	    && currentPratNum == 0)
	    {
	    doInitialization();
	    pr.A14099();
	    isPratyaya = true;
	    }
	else if (currentSutraNumber.equals("3.2.124")
		 && currentPadaNumber == 2
		 && currentPratNum >= 1 && currentPratNum <= 2)
	    {
	    doInitialization();
	    pr.A14099();
	    if (currentPratNum == 2)
		{
		pr.A14100();
		}

	    isPratyaya = true;
	    }
	else if (currentSutraNumber.equals("3.4.78")
		 && currentPadaNumber == 1
		 && currentPratNum >= 1 && currentPratNum <= 18)
	    {
	    doInitialization();
	    // The same object is added here before the rules run, so the group rules in endDocument
	    // see its final state.
	    verbalStates.add(currentState);

	    pr.A14099();
	    if (currentPratNum >= 10)
		pr.A14100();
	    pr.A14101();
	    pr.A14102();
	    pr.A14104();


	    isPratyaya = true;
	    }
	else if (currentSutraNumber.equals("4.1.2")
		 && currentPadaNumber == 1
		 && currentPratNum >= 1 && currentPratNum <= 21)
	    {
	    doInitialization();
	    viBaktiStates.add(currentState);

	    pr.A14103();
	    pr.A14104();

	    isPratyaya = true;
	    }

	if (isPratyaya)
	    {
	    pr.A11022();
	    pr.A11026();
	    }

	return isPratyaya;
	}


    private String fixup(String s)
	{
	StringBuilder sb = new StringBuilder();
	sb.append(s.charAt(0));
	sb.append(s.charAt(2));

	String last = s.substring(4);
	int len = last.length();
	if (len == 1)
	    {
	    sb.append("00");
	    }
	else if (len == 2)
	    {
	    sb.append("0");
	    }

	sb.append(last);
	return sb.toString();
	}


    public void endElement(String uri, String localName, String qName)
	throws SAXException
	{
	if (qName.equals("prat"))
	    {
	    if (locator.getLineNumber() == 17124)
		localName = null;

	    if (executeRules())
		tableEntries.add(currentState);

	    // Per-prat fields are reset, but the sutra and pada numbers carry over to the following
	    // prats.
	    currentState = null;
	    doInit = false;
	    initIndex = -1;
	    currentAttributes.clear();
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
