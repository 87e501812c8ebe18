/*
 * Reads rules.xml with SAX and, for rules whose offset lies between A4.1.83 and A5.4.160
 * inclusive, records the source line spans of arTa elements typed tadDita-prAtipadika or
 * tadDita-pratyaya that are not inside a path element. Each rule, and each div inside such a rule,
 * gets at most one ArTaInfo entry holding its spans. At end of document dumpArTa rereads rules.xml
 * and copies those lines into tables/tadDitArTas.xml. It also writes a JS array to
 * scripts/tadDitArTas.js with each entry's number, div, labels and start lines. getOffset places a
 * rule number in one running sequence, and findLabels uses that position to attach labels or drop
 * the entry.
 */
package org.torneren.panini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Table_tadDitArTa extends SAXParserAdapter  {
    /**
     * getOffset adds one entry per pada: index (book-1)*4+(pada-1), so the 32 entries cover books
     * 1 to 8.
     */
    static final int[] padaCounts = new int[] { 75, 73, 93, 110, 72, 38, 73, 85, 150, 188,
		176, 117, 178, 145, 168, 144, 136, 140, 119, 160, 223,
		199, 139, 175, 103, 118, 120,  97,  74, 108, 117,  68 };


    /**
     * Set to false only when parse catches an exception.
     */
    public boolean parsed = true;
    String paniniDB;
    String localDirectory;
    String filename;

    BufferedWriter bwXML;
    BufferedWriter bwJS;

    /**
     * Entry that the next qualifying arTa is added to; null means the next one starts a new entry.
     */
    ArTaInfo currentArTa;

    class Row_tadDitArTa {
	String arta;
	String ruleNumber;
	String label;
    }


    /**
     * Text from characters, keyed by the buildPath element path; this class only fills it.
     */
    Hashtable<String, StringBuilder> buffers = new Hashtable<>();

    String currentRuleNumber;
    String currentS;
    /** attribute in the 'rule' element, not the 'arTa' element */
    String currentType;

    /** offset of the current rule in the overall sequence of rules */
    int currentRuleOffset;
    ArrayList<ArTaInfo> arTas = new  ArrayList<>();

    /**
     * True inside a path element, so arTa elements there are ignored at both start and end.
     */
    boolean inPath = false;
    /**
     * True from the start tag of a qualifying arTa until its end tag, so endElement records a
     * range only for those.
     */
    boolean excerpting = false;
    boolean isEligible = false;

    /**
     * Locator line at the arTa start tag, paired with the end-tag line in endElement.
     */
    int arTaStart = 0;

    /**
     * Inclusive offset bounds of the rules handled, computed once in the constructor.
     */
    int startTable;
    int endTable;

    public class LabelRanges {
	/**
	 * Both rule numbers go through getOffset, so a bound is inclusive and a number with a p suffix
	 * becomes -1.
	 */
	LabelRanges(String startRule, String endRule, String label) {
	    start = getOffset(startRule);
	    end = getOffset(endRule);
	    this.label = label;
	}
	
	int start;
	int end;
	String label;
    }

    /**
     * Groups 1 to 3 are book, pada and sutra; group 4 is an optional trailing p.
     */
    Regex reRuleNumberEx = new Regex("", "^A(\\d)\\.(\\d)\\.(\\d+)(p)?$");

    /**
     * The ranges overlap, so one offset can get several labels: A4.1.90 lies in the second, third
     * and sixth ranges and gets prAgdIvyatIya, apatya and prAgBavanIya. A range with an empty
     * label makes findLabels drop every entry inside it.
     */
    LabelRanges[] labelRanges = {
	new LabelRanges("A4.1.177", "A4.2.66", ""),
	new LabelRanges("A4.1.83", "A4.4.2", "prAgdIvyatIya"),
	new LabelRanges("A4.1.83", "A4.1.176", "apatya"),
	new LabelRanges("A4.2.67", "A4.2.91", "cAturarTika"),
	new LabelRanges("A4.2.92", "A4.3.134", "SEzika"),
	new LabelRanges("A4.1.83", "A5.2.1", "prAgBavanIya")
    };
    String currentDiv = null;




    public Table_tadDitArTa(String paniniDB, String localDirectory) {
	this.paniniDB = paniniDB;
	this.localDirectory = localDirectory;
	// paniniDB is used as a plain prefix, so it must end with a path separator.
	filename = this.paniniDB + "rules.xml";

	startTable = getOffset("A4.1.83");
	endTable = getOffset("A5.4.160");
    }

    public void parse() throws Exception {
	String filenameXML = localDirectory + "tables/tadDitArTas.xml";
	String filenameJS = localDirectory + "scripts/tadDitArTas.js";

	// Only the tables directory is created; the scripts directory must already exist for the JS
	// writer.
	File f = new File(localDirectory + "tables");
	f.mkdirs();

	bwXML = IOAssistance.openWriter(filenameXML);
	bwJS = IOAssistance.openWriter(filenameJS);

	SAXParserFactory factory = SAXParserFactory.newInstance();
	SAXParser saxParser = factory.newSAXParser();
	try {
	    // This handler does all output; endDocument writes the entries and closes both writers.
	    saxParser.parse( new File(filename), this );
	} catch (Exception ex) {
	    parsed = false;
	    System.out.format("%d. %s:%s\n", locator.getLineNumber(), filename, ex.toString());
	}
    }


    @Override
    public void startDocument ()  throws SAXException {
	try {
	    bwXML.write("<tadDitArTa>\n");
	    bwJS.write("var tadDitArTa = [\n");
	} catch (Exception ex) {
	    throw new SAXException(ex);
	}
    }


    @Override
    public void endDocument () throws SAXException {
	try {
	    dumpArTa();

	    bwXML.write("</tadDitArTa>\n");
	    bwXML.close();

	    bwJS.write("\n];\n");
	    bwJS.close();

	} catch (Exception ex) {
	    throw new SAXException(ex);
	}
    }


    @Override
    public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException {
	push(qName, atts);

	if (locator.getLineNumber() == 10860) {
	    localName = null;
	}


	if (qName.equals("rule")) {
	    currentDiv = null;
	    currentRuleNumber = atts.getValue("n");
	    // A number with a p suffix or an unmatched form gives -1, which is below startTable, so
	    // that rule is skipped.
	    currentRuleOffset = getOffset(currentRuleNumber);

	    if (currentRuleOffset >= startTable &&
		currentRuleOffset <= endTable) {
		isEligible = true;
		currentS = atts.getValue("s");
		currentType = atts.getValue("type");
	    }
	}

	else if (qName.equals("div")) {
	    // A div has no number of its own in offsets; it is judged by the enclosing rule's offset.
	    if (currentRuleOffset >= startTable &&
		currentRuleOffset <= endTable) {
		isEligible = true;
		currentDiv = atts.getValue("n");
		// the div's arTa elements make an entry of their own
		currentArTa = null;
	    }
	}

	else if (qName.equals("arTa")) {
	    if (isEligible) {
		String type = atts.getValue("type");
		if (!inPath && 
		    type != null && 
		    (type.equals("tadDita-prAtipadika") || type.equals("tadDita-pratyaya"))) {
		    // Later qualifying arTa elements in the same rule or div reuse this entry and add more
		    // ranges to it.
		    if (currentArTa == null) {
			currentArTa = new ArTaInfo(currentRuleNumber, currentRuleOffset,
						   currentS, currentType);
			currentArTa.div = currentDiv;
			arTas.add(currentArTa);
		    }
		    arTaStart = locator.getLineNumber();
		    excerpting = true;
		}
	    }
	}

	else if (qName.equals("path")) {
	    inPath = true;
	}
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	if (qName.equals("arTa")) {
	    if (!inPath && excerpting) {
		currentArTa.ranges.add(new ElementRange(arTaStart, locator.getLineNumber()));
		excerpting = false;
	    }
	} 

	else if (qName.equals("path")) {
	    inPath = false;
	}

	else if (qName.equals("rule") ||
		 qName.equals("div")) {
	    if (isEligible) {
		// Closing a rule or div starts a new entry, so a div inside a rule is listed apart from
		// the arTa elements that come after it, which still belong to the rule.
		currentArTa = null;
		// When a div closes, isEligible stays true so later arTa elements in the same rule still
		// count; when the rule closes it becomes false.
		isEligible = qName.equals("div");
		currentDiv = null;
	    }
	}

	pop();
    }


    /**
     * Reads rules.xml only forward, so the entries must be in document order with ascending
     * ranges, as the parse produces them.
     */
    private void dumpArTa() throws Exception {
	int lineNumber = 0;
	String delimRule = "";
	BufferedReader br = IOAssistance.openReader(filename);


	for (ArTaInfo arTa : arTas) {
	    // A null list means the offset is in an excluded range; that entry is written to neither
	    // file.
	    ArrayList<String> labels = findLabels(arTa.offset);
	    if (labels == null) { continue; }

	    String div = "";
	    if (arTa.div != null) {
		div = String.format("[%s]", arTa.div);
	    }
	    bwXML.write(String.format(" <entry n=\"%s%s\" s=\"%s\" type=\"%s\">\n", arTa.ruleNumber, div, arTa.s, arTa.type));

	    bwJS.write(String.format("%s {entry:\"%s\"",
				     delimRule, arTa.ruleNumber));
	    if (arTa.div != null) {
		// The JS div value is the bracketed form built above, not the raw div attribute.
		bwJS.write(String.format(", div:\"%s\"",
					 div));
	    }
	    delimRule = ",\n";

	    if (labels.size() > 0) {
		bwXML.write("  <labels>\n");
		bwJS.write(", labels:[");
		String delim = "";
		for (String label : labels) {
		    bwXML.write(String.format("   <label>%s</label>\n", label));
		    bwJS.write(String.format("%s\"%s\"", delim, label));
		    delim = ", ";
		}
		bwXML.write("  </labels>\n");
		bwJS.write("]");
	    }

	    String line = null;
	    String delim = "";
	    if (arTa.ranges.size() > 0) {
		bwJS.write(", offsets:[");

		for (ElementRange er : arTa.ranges) {
		    while (lineNumber < er.start) {
			line = br.readLine();
			lineNumber++;
		    }

		    bwJS.write(String.format("%s%s",
					     delim, lineNumber));
		    delim = ", ";

		    // Copies lines start to end inclusive, then leaves line holding end+1 with lineNumber
		    // equal to end+1, ready for the next range.
		    while (lineNumber <= er.end) {
			bwXML.write(line);
			bwXML.write("\n");

			line = br.readLine();
			lineNumber++;
		    }
		}
	    }

	    bwXML.write(" </entry>\n");
	    bwJS.write("]}");
	} // foreach arTa

	br.close();
    }

    @Override
    public void characters(char[] ch, int start, int end) {
	String path = buildPath();
	StringBuilder buffer = buffers.get(path);
	if (buffer == null) {
	    buffer = new StringBuilder();
	    buffers.put(path, buffer);
	}
	buffer.append(new String(ch, start, end));
    }


    /**
     * Returns -1 if the number does not match or has a p suffix. Otherwise it sums padaCounts
     * before the pada and adds sutra-1: A1.2.3 gives 75+2 = 77, and A4.1.83 gives the first twelve
     * counts, 1250, plus 82 = 1332.
     */
    public int getOffset(String ruleNumber) {
	int n = -1;

	reRuleNumberEx.reset(ruleNumber);
	if (reRuleNumberEx.find()) {
	    String suffix = reRuleNumberEx.getGroup(4);
	    if (suffix != null) { return -1; }

	    int book = Integer.parseInt(reRuleNumberEx.getGroup(1));
	    int pada = Integer.parseInt(reRuleNumberEx.getGroup(2));
	    int sutra = Integer.parseInt(reRuleNumberEx.getGroup(3));

	    int idx = (book-1) * 4 + (pada-1);
	    n = 0;
	    for (int i = 0; i < idx; i++) {
		n += padaCounts[i];
	    }

	    n += (sutra-1);
	}

	return n;
    }

    /**
     * Collects the label of every range containing the offset, in table order, but returns null as
     * soon as a containing range has an empty label.
     */
    private ArrayList<String> findLabels(int offset) {
	ArrayList<String> labels = new ArrayList<>();
	for (LabelRanges lr : labelRanges) {
	    if (offset >= lr.start && offset <= lr.end) {
		if (lr.label.length() == 0) {
		    labels = null;
		    break;
		} else {
		    labels.add(lr.label);
		}
	    }
	}

	return labels;
    }
}
