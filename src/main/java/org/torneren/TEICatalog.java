/*
 * Parses one TEI XML file with SAX in one of four modes, chosen by the public entry method that
 * sets parseType before parsing. extractInfo turns teiHeader fields into a JSP catalog page.
 * dataSummary counts seg ana values per div type path. flatten writes one line per seg, giving its
 * div path and text. createWordList tallies words into a table the caller supplies. startElement,
 * endElement and characters keep a shared element path (elements, elementIndexes, stack) and hand
 * each event to the mode's handler, while output builds up in sb and static tables gather data
 * across every instance for the static report getters.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *<desc>A SAX XML processor for TEI encoded data, especially TEI headers.
 * Certain tags require transcoding of the enclosed text, so they are tracked
 * while parsing.
 */
public class TEICatalog extends DefaultHandler
{
    static int debugCount = 0;

    /**
     * JSP page prologue written first by dumpCatalogEntry; its doSubmit script stores the chosen
     * button index in the hidden format field and submits the buttons form.
     */
    static String headerTemplate =
"<%@page contentType='text/html' pageEncoding='UTF-8'%>\n" +
"<%@include file='../WEB-INF/jspf/Head.jspf'%>\n" +
"<%@include file='../WEB-INF/jspf/BreadCrumbs.jspf'%>\n" +
"<%@include file='../WEB-INF/jspf/Menu.jspf'%>\n" +
"<link rel='stylesheet' type='text/css' href='css/bib.css'/>\n" +
"<script type='text/javascript'>\n" +
"function doSubmit(n)\n" +
"{\n" +
"	$(\"#format\").val(n);\n" +
"	$(\"#buttons\").submit();\n" +
"}\n" +
"</script>\n" +
"<div class='contentEnglish'>\n" +
"<div class='text'>\n";

	/**
	 * One template per view button: the %s gets a CSS display value and the %d gets the array
	 * index passed to doSubmit, and the same index is handed to hasFormat to decide visibility.
	 */
	static String[] headerButtonsTemplate = {
"<input class='TXTmenuButton' style='display:%s' value='Text' onclick='doSubmit(%d)' type='button'/>\n",

"<input class='TXTmenuButton' style='display:%s' value='Sandhi-analyzed Text' onclick='doSubmit(%d)' type='button'/>\n",

"<input class='TXTmenuButton' style='display:%s' value='Kramapāṭha Reader' onclick='doSubmit(%d)' type='button'/>\n"
};

    /**
     * One label/value row of the catalog page: the first %s is the label such as "Author: " and
     * the second is the collected text.
     */
    static String dataTemplate =
"<div class='BIBentry'>\n" +
"	<div class='BIBname'>%s</div>\n" +
"	<div class='BIBvalue'>%s</div>\n" +
"</div>\n";

    static String trailerTemplate =
"<%@include file='../WEB-INF/jspf/BodyEnd.jspf'%>";

    /**
     * The %s slots take the page name, then the title twice, once as a query parameter and once as
     * the link text.
     */
    static String linkTemplate = "<li class='spaced'><a href='LoadPage?name=Catalogs/%s&context=Texts&title=%s'>%s</a></li>\n";

    /**
     * Static, so it keeps counting across every instance and parse; each header ElementInfo stores
     * the value current at its start tag, which lets processTitle compare the document order of
     * desc and sub titles.
     */
    static int elementNumber = 0;

    /**
     * Shared index value meaning "no [n] suffix" when buildIndexedKey assembles a key.
     */
    static Integer zero = new Integer(0);
    
    boolean generateButtons = true;
    /**
     * Set when a titleStmt title of type main or sub starts and cleared at the end of a title;
     * while one is set, charactersTEIHeader copies raw text into the matching title buffer, and
     * collectForeign diverts the text of a foreign inside that title to foreignBuffer.
     */
    boolean collectMainTitle = false;
    boolean collectSubtitle = false;
    boolean collectForeign = false;
    /**
     * Set when the collecting title has xml:lang sa-Latn-x-SLP1; read and cleared when titleStmt
     * ends and the titles record is written.
     */
    boolean transcodeMainTitle = false;
    boolean transcodeSubtitle = false;
    StringBuilder mainTitleBuffer = new StringBuilder();
    StringBuilder subtitleBuffer = new StringBuilder();
    StringBuilder foreignBuffer = new StringBuilder();
    Locator locator;
    String filename;
    String fileid; // filename without path or .xml
    /**
     * Output of whichever mode ran; no entry method clears it, so calling two modes on one
     * instance returns the texts joined together.
     */
    StringBuilder sb = new StringBuilder();
    /**
     * Maps a catRef target fragment to the display text used by dumpProfile; dataSummary replaces
     * it with an empty table.
     */
    Hashtable<String,String> h;
    /**
     * In dataSummary, a stack of div type values that is pushed at each div start under
     * TEI.text.body and popped at its end; joined with '.', it is the analysis key.
     */
    ArrayList<String> currentTypePath = new ArrayList();
	/**
	 * Entries come from nameFixup, so a titleStmt title with type="main" is stored as title[main];
	 * popName keeps this list the same length as elementIndexes.
	 */
	ArrayList<String> elements = new ArrayList(); // a path of elements, like a.b.c
    ArrayList<String> stack = new ArrayList(); // plain element names of the current path
	ArrayList<ElementInfo> elementInfo = new ArrayList(); // contains pushed Info objects, not strings
    /**
     * In flatten, each seg whose div ancestors all start with div1 adds its text here, and
     * lastVerse gets a matching entry at the same time, so generateBookElementEx can walk both
     * lists side by side.
     */
    ArrayList<String> div1 = new ArrayList(); // used to track contents of div1 for title page info
    ArrayList<String> lastVerse = new ArrayList(); // used to number the last verse in div1, i.e. count its contents
	ArrayList<Integer> elementIndexes = new ArrayList(); // same size as elements, like a.b[3].c
    String currentTextType;
    Hashtable<String,FSM[]> fsmh; // for transcoding into Roman
    ResourceInputStream ris; // for transcoding into Roman
    TransformMap tmSLP1toRoman; // for transcoding into Roman

    /**
     * <desc> This hash table is used to find the information contained in the element stack
     * of interest to catalog generation. The keys are separated by periods and follow
     * the element stack. Because some elements can repeat during a path, numeric indexes
     * that denote which path is involved are attached to those keys in square brackets,
     * which are used to show the relative order of things.
     * Values are ElementInfo objects which accumulate text from their handlers.
     */
    Hashtable<String,ArrayList<ElementInfo>> buffer = new Hashtable(); // tag info

    /**
     * <desc> Table used to find elements that have a name extension defined by an
     * attribute value. Values are the names of the attributes that supply the extension.
     */
    Hashtable<String,String> nameExtensions = new Hashtable(); // elements which have name extensions based on attributes

    /**
     * <Desc> When we encounter this set of elements, we add [n] to the name. This
     * keeps track of multiple elements under a path, so that each occurrence gets
     * its own buffer.
     */
    Hashtable<String,Integer> groupExtensions = new Hashtable(); // elements which repeat under a path
    /**
     * Key is a normalized ana code in brackets such as "[ms__]", or "eng" for a seg that has
     * attributes but no ana; value is the distinct file ids where the key occurred.
     */
    static Hashtable<String,ArrayList<String>> hSegType = new Hashtable(); // segment content types
    StringBuilder foreignText = new StringBuilder();
    /**
     * While this is non-null, header tags and text are echoed as raw XML into debugBuffer instead
     * of being stored, until the end tag with this name prints the echo and resets it.
     */
    String copyElement;
    /**
     * Holds the flattened path of the seg just closed, only for the duration of the addLastVerse
     * call; addLastVerse does nothing while it is null.
     */
    String lv = null;
    StringBuilder debugBuffer = new StringBuilder();
    /**
     * Scratch buffer shared by buildKey and buildIndexedKey; each call clears it first, so every
     * result is turned into a String before the next call.
     */
    StringBuilder keybfr = new StringBuilder();
    StringBuilder accentbfr = new StringBuilder();
    boolean doTranscoding = false;
    /**
     * Null until extractInfo reaches the end of teiHeader and dumpTitle sets it; getLink and
     * getTextInfo print "null" before that.
     */
    String title = null; // for a summary entry -- the main title (maybe + sub title)

    /**
     * Zero matches no mode, so every handler branch is skipped and only the path tracking runs.
     */
    int parseType = 0;
    static final int extractInfo = 1;
    static final int dataSummary = 2;
    static final int flattenTexts = 3;
    static final int wordFrequency = 4;

    /**
     * True from a body start tag up to the matching body end tag in flatten mode; only then is
     * text collected and elementInfo pushed and popped.
     */
    boolean startFlattening = false;
    String titusLink = null; // we take the first one

    /**
     * Counts seg starts since the last p start, so it includes the seg being closed; a value above
     * 1 marks the second and later segs of a paragraph with "+".
     */
    private int segCount = 0;
    /**
     * Substring an ana value must contain for its seg's words to be counted; the value "#trc" also
     * marks those words as sandhi-removed.
     */
    private String segtype = null;
    /**
     * Goes true at the start of a matching seg and false at any other start or end tag, so only
     * the text before a seg's first child element is counted.
     */
    private boolean processWords = false;
    private StringBuilder wordBuffer = new StringBuilder();
    /**
     * Cleared at every end tag, so when a seg ends it holds only the text seen since the previous
     * end tag, which for a seg with child elements is the text after the last child.
     */
    StringBuilder flattenContent = new StringBuilder();
    /**
     * dataSummary result: div type path such as "book.chapter" mapped to the distinct ana strings
     * found there, each with a count.
     */
    Hashtable<String,ArrayList<FreqInfo>> analysis = new Hashtable();

    static Hashtable<Character,Boolean> droppedCharacters = new Hashtable<Character,Boolean>(); // to see what is being excluded

    // regular expressions
    private Regex wordre = new Regex("", "[a-zA-Z|]");

    /**
     * Owned by the caller and updated in place, so the counts build up over every file parsed into
     * the same table.
     */
    private Hashtable<String,WordInfo> wordh;
    
    public static Hashtable<String,Integer> missingAna = new Hashtable(); // filename => count: ana debugging

    public static Hashtable<String,ArrayList<String>> types = new Hashtable(); // tag => [type]

    public static Hashtable<String,ArrayList<String>> paths = new Hashtable(); // tag path => [file]

    /**
     * When the caller opens this writer, the end of each titleStmt writes one <text> record to it;
     * this class never opens or closes it.
     */
    public static BufferedWriter titles;
    
    /**
     * Builds the SLP1-to-Roman map and declares, as empty lists in buffer, every header path whose
     * elements should be kept. It also registers the attribute-based name extensions and the
     * repeating sourceDesc group, and sets fileid from a '/'-separated path, so
     * "/data/texts/abc.xml" gives "abc"; a path with no '/' leaves fileid null.
     */
    public TEICatalog(String filename, Hashtable<String,String> h, Hashtable<String,FSM[]> fsmh, ResourceInputStream ris) throws Exception
    {
        this.filename = filename;
        this.h = h;
        this.fsmh = fsmh;
        this.ris = ris;
        // For transcoding SLP1->Roman
        tmSLP1toRoman = new TransformMap("*:slp1->roman", ris, fsmh);

        // the following block declares elements that we are interested in
        buffer.put("*.foreign", new ArrayList());
        buffer.put("*.ptr", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.titleStmt.title[main]", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.titleStmt.title[sub]", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.titleStmt.title[desc]", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.titleStmt.author", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.titleStmt.editor", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.titleStmt.series", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.titleStmt.series.biblScope", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.titleStmt.respStmt.name", new ArrayList()); // parallel with resp
		buffer.put("TEI.teiHeader.fileDesc.titleStmt.respStmt.resp", new ArrayList()); // parallel with name
		buffer.put("TEI.teiHeader.fileDesc.editionStmt.edition", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.publicationStmt.publisher", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.publicationStmt.pubPlace.address.addrLine", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.publicationStmt.date", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.publicationStmt.availability.p", new ArrayList()); // copyright
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.title[main]", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.title[desc]", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.title[sub]", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.editor", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.pubPlace", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.publisher", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.date", new ArrayList());
		buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.ptr", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.series", new ArrayList());
        buffer.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.series.biblScope", new ArrayList());
		buffer.put("TEI.teiHeader.profileDesc.textClass.keywords.list.item", new ArrayList());
		buffer.put("TEI.teiHeader.profileDesc.textClass.catRef", new ArrayList()); // target
		buffer.put("TEI.teiHeader.encodingDesc.editorialDecl.p", new ArrayList());
		
        // For these parent paths the child's name in elements gets "[value of type]" appended,
        // which is what makes the title[main], title[sub] and title[desc] keys above match; a
        // title with no type attribute stays "title" and matches none of them.
        nameExtensions.put("TEI.teiHeader.fileDesc.sourceDesc.bibl.title", "type");
        nameExtensions.put("TEI.teiHeader.fileDesc.titleStmt.title", "type");
        
        // The counter starts at 0, so the first sourceDesc becomes sourceDesc[1], the next
        // sourceDesc[2], and so on; dumpSources counts up from 1 in the same way.
        groupExtensions.put("TEI.teiHeader.fileDesc.sourceDesc", new Integer(0)); // we expect to encounter more than one

        // pick out the file id (for the text summary)
        Regex re = new Regex(filename, "/([^/]+).xml$");
        if (re.find())
            fileid = re.getGroup(1);
    }

    public void setGenerateButtons(boolean b)
    {
        // When false, dumpCatalogEntry leaves out the view buttons but still writes the form and
        // its hidden inputs.
        generateButtons = b;
    }

    /** <desc> Writes an xml structure listing, for each .txt file in the given
    * directory, the section names used in its flattened paths.
    */
    public static void createStructure(String directory, String outfile) throws Exception
    {
        // Reads each .txt file as lines of the form "path: text" like flatten's output, splits the
        // part before the first ':' on '.', and keeps the name before '[' of each section,
        // first-seen order, with duplicates removed. For example "book[2].chapter[5].p.seg[ms__]:
        // ..." gives book and chapter; seg is skipped and p has no bracket.
        BufferedWriter bw = IOAssistance.openWriter(outfile);
        bw.write("<texts>\n");
        File dir = new File(directory);
        File files[] = dir.listFiles();
        ArrayList<String> a = new ArrayList();
        Regex re = new Regex("", "([^\\[]+)\\[");
        for (File fn:files)
        {
            if (fn.getName().endsWith(".txt"))
            {
                a.clear();
                bw.write(String.format("\t<text name='%s'>\n", fn.getName()));
                BufferedReader br = IOAssistance.openReader(fn.getAbsolutePath());
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    // skip comments
                    if (line.length() == 0 || line.charAt(0) == '*' || line.indexOf(":") == -1)
                        continue;
                    String path = line.split(":")[0];
                    String sections[] = path.split("\\.");
                    for (String section:sections)
                    {
                        // remove bracketed subsection because they can be obtained dynamically
                        re.reset(section);
                        if (re.find())
                        {
                            String s = re.getGroup(1);
                            if (s.equals("seg"))
                                continue;
                            if (!a.contains(s))
                                a.add(s);
                        }
                    }
                }
                br.close();
                for (String s:a)
                    bw.write(String.format("\t\t<section display='%s' value='%s'/>\n", s, s));
                bw.write(String.format("\t</text>\n", fn.getName()));
            }
        }
        bw.write("</texts>");
        bw.close();
    }

    /**
     * <desc>Parses the TEI header and returns the catalog entry.
	 */
    public String extractInfo() throws Throwable
    {
        // Each entry method sets the mode, turns off external general entities so entity
        // references to outside files are not fetched, parses with this object as the handler, and
        // rethrows any failure unchanged. sb holds a page only if a teiHeader directly under TEI
        // was closed.
        parseType = extractInfo;
       SAXParserFactory factory = SAXParserFactory.newInstance();
       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
       try
       {
            javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(new File(filename),this);
       }
       catch(Throwable t)
       {
           throw t;
       }
        return sb.toString();
    }

    /**
     * <desc> Produces a summary of head, eg. div1[n], div2[n], etc.
     */
    public String dataSummary() throws Throwable
    {
        h = new Hashtable(); // not present when doing this
        parseType = dataSummary;
       SAXParserFactory factory = SAXParserFactory.newInstance();
       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
       try
       {
            javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(new File(filename),this);
       }
       catch(Throwable t)
       {
           throw t;
       }
        // The keys are sorted before output, giving lines such as "\tbook.chapter:" followed by
        // entries like "\t\t[#metr, #trc] (3)"; the "[?]" entry for segs without ana also gives
        // the line of its first occurrence.
        Enumeration<String> e = analysis.keys();
        ArrayList<String> helper = new ArrayList();
        while (e.hasMoreElements())
            helper.add(e.nextElement());
        Collections.sort(helper);
        for (String key: helper)
        {
            sb.append("\t");
            sb.append(key);
            sb.append(":\n");
            ArrayList<FreqInfo> anas = analysis.get(key);
            for (FreqInfo ana:anas)
            {
                if (ana.s.equals("[?]"))
                    sb.append(String.format("\t\t%s (%d) first location: %d\n", ana.s, ana.count, ana.location));
                else
                    sb.append(String.format("\t\t%s (%d)\n", ana.s, ana.count));
            }
        }
        return sb.toString();
    }

    /**
     * <desc> Produces a flattened data summary, eg. div1[n] div2[n] <br/>
     * This works on a single file.
     */
    public String flatten() throws Throwable
    {
        // After the parse, sb holds the optional link line plus one "path: text" line per seg, and
        // two newlines separate this file's block from the next one's.
        parseType = flattenTexts;
       SAXParserFactory factory = SAXParserFactory.newInstance();
       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
       try
       {
            javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(new File(filename),this);
       }
       catch(Throwable t)
       {
           throw t;
       }
        sb.append("\n\n");
        return sb.toString();
    }

    public String createWordList(Hashtable<String,WordInfo> h, String segtype) throws Throwable
    {
        // In this mode sb is written only through the FSM.partition call in doWords, so the
        // returned text is whatever that call put there, followed by two newlines.
        this.segtype = segtype;
        wordh = h;
        parseType = wordFrequency;
       SAXParserFactory factory = SAXParserFactory.newInstance();
       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
       try
       {
            javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(new File(filename),this);
       }
       catch(Throwable t)
       {
           throw t;
       }
        sb.append("\n\n");
        return sb.toString();
    }

    /**
     * <desc>builds a catalog link entry </desc>
     */
    public String getLink()
    {
        String jspname = filename; // try to get the jsp name
        // Takes the name from a backslash-separated path, so "C:\texts\abc.xml" gives "abc"; with
        // '/' separators nothing matches and the whole filename is used.
        Regex re = new Regex(jspname, "\\\\([^\\\\]+)\\.xml$");
        if (re.find())
            jspname = re.getGroup(1);
        return String.format(linkTemplate, jspname, title, title);
    }

    public String getTextInfo(boolean auto)
    {
        StringBuilder sbb = new StringBuilder();
        // The filename field itself is overwritten with the base name, so later calls on this
        // instance, including error messages, see the shortened name.
        Regex re = new Regex(filename, "\\\\([^\\\\]+)\\.xml$");
        if (re.find())
            filename = re.getGroup(1);
        sbb.append("\t<texts>\n");
        sbb.append(String.format("\t\t<name>%s</name>\n", title));
        sbb.append("\t\t<structure>\n");
        // With auto set, the chapters come from the div1 and lastVerse lists built by an earlier
        // flatten on this instance; otherwise an empty skeleton is written for manual completion.
        if (!auto)
            generateBookElement(sbb);
        else
            generateBookElementEx(sbb);
        sbb.append("\t\t</structure>\n");
        sbb.append(String.format("\t\t<fileName>texts/%s</fileName>\n", filename));
        sbb.append("\t\t<versePattern>\n");
        sbb.append("\t\t\t<regexp>^\\(?(\\p{N}+)[.\\u0964](\\p{N}+)[.\\u0964](\\p{N}+)[^\\s]+\\s+([^\t]*\t[^\t]*)</regexp>\n");
        sbb.append("\t\t\t<book></book>\n");
        sbb.append("\t\t\t<chapter>2</chapter>\n");
        sbb.append("\t\t\t<verse>3</verse>\n");
        sbb.append("\t\t\t<text>4</text>\n");
        sbb.append("\t\t</versePattern>\n");
        sbb.append("\t\t<originalEncoding>\n");
        sbb.append("\t\t\t<encoding>slp1</encoding>\n");
        sbb.append("\t\t</originalEncoding>\n");
        sbb.append("\t</texts>\n\n");
        return sbb.toString();
    }

    public static String getMissingAna()
	{
        // Files are listed in sorted order as "name count" lines, and a fixed message takes the
        // place of an empty report.
        StringBuilder sbb = new StringBuilder();
        ArrayList<String> a = new ArrayList();
        Enumeration<String> en = missingAna.keys();
        while (en.hasMoreElements())
            a.add(en.nextElement());
        Collections.sort(a);
        for (String s:a)
            sbb.append(String.format("%s %d\n", s, missingAna.get(s)));
        if (sbb.length() == 0)
            sbb.append("No missing ana\n");
        return sbb.toString();
    }

    public static String getTypes()
    {
        // Writes two sections: each div element name with its distinct type values,
        // comma-separated, then each dotted type path with one file per tab-indented line; both
        // lists are sorted in place in the static tables.
        StringBuilder sbb = new StringBuilder();
        Enumeration<String> en = types.keys();
        ArrayList<String> a = new ArrayList();
        while (en.hasMoreElements())
            a.add(en.nextElement());
        Collections.sort(a);
        for (String type:a)
        {
            ArrayList<String> aa = types.get(type);
            Collections.sort(aa);
            String delim = "";
            sbb.append(String.format("%s:\n", type));
            for (String s:aa)
            {
                sbb.append(String.format("%s%s", delim, s));
                delim = ", ";
            }
            sbb.append("\n\n");
        }

        en = paths.keys();
        a.clear();
        while (en.hasMoreElements())
            a.add(en.nextElement());
        Collections.sort(a);
        for (String path:a)
        {
            ArrayList<String> aa = paths.get(path);
            Collections.sort(aa);
            sbb.append(String.format("%s:\n", path));
            for (String s:aa)
                sbb.append(String.format("\t%s\n", s));
            sbb.append("\n");
        }
        return sbb.toString();
    }

    public static String getSegTypes()
    {
        // File ids are wrapped ten to a line, each line starting with a tab, so 23 files give
        // lines of 10, 10 and 3, and the final newline is added only because the count stopped at
        // 3.
        StringBuilder sbb = new StringBuilder();
        sbb.append("\nSegment types\n");
        Enumeration<String> en = hSegType.keys();
        ArrayList<String> a = new ArrayList();
        while (en.hasMoreElements())
            a.add(en.nextElement());
        Collections.sort(a);
        for (String key:a)
        {
            ArrayList<String> aa = hSegType.get(key);
            Collections.sort(aa);
            sbb.append(String.format("%s:\n", key));
            int n = 0; // layout
            String delim = "\t";
            for (String fn:aa)
            {
                sbb.append(String.format("%s%s", delim, fn));
                delim = ", ";
                if (++n == 10)
                {
                    delim = "\t";
                    sbb.append("\n");
                    n = 0;
                }
            }
            if (n != 0)
                sbb.append("\n");
        }
        return sbb.toString();
    }

    private void generateBookElement(StringBuilder sbb)
    {
        // Always one empty book with four empty chapters, independent of the parsed file.
        sbb.append("\t\t\t<book number=''>\n");
        for (int i = 0; i < 4; ++i)
            sbb.append("\t\t\t\t<chapter number='' numVerses=''/>\n");
        sbb.append("\t\t\t</book>\n");
    }

    private void generateBookElementEx(StringBuilder sbb)
    {
        // Walks div1 and lastVerse together, skipping "?" entries. With div1 [a,b,c] and lastVerse
        // ["?","5","7"]: at i=0 the value "?" is skipped, giving 5 with n=2, so i becomes 1 and
        // chapter a gets 5; then i=2 takes 7, giving chapter c. Chapters whose values were skipped
        // are folded into the one before them.
        int n = 0;
        boolean error = false;
        int len = div1.size();
        for (int i = 0; i < len; ++i)
        {
            String s = div1.get(i);
            if (n < lastVerse.size())
            {
                String vn;
                for (vn = lastVerse.get(n++); vn.equals("?") && n < len; vn = lastVerse.get(n++));
                i = n - 1;
                sbb.append(String.format("\t\t\t\t<chapter number='%s' numVerses='%s'/>\n", s, vn));
            }
            else
            {
                // Reached when lastVerse runs out before div1 does; the chapter is written with
                // "?" and a message naming the file is printed after the loop.
                error = true; // missing lastVerse
                sbb.append(String.format("\t\t\t\t<chapter number='%s' numVerses='?'/>\n", s));
            }
        }
        if (error)
            System.out.format("%s has mismatched verse counts\n", filename);
    }

	// ----------------- SAX overrides --------------------------

	/**
	 * Top level handler
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws org.xml.sax.SAXException
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        ++elementNumber;
        if (elementNumber == 802)
            elementNumber = elementNumber;
        // The element is pushed before dispatch, so every handler sees a path that already
        // includes it, and endElement pops it only after its handler has run.
        pushName(qName, atts);
        push(qName);
        switch (parseType)
        {
            case extractInfo:
                startElementTEIHeader(uri, localName, qName, atts);
                break;

            case dataSummary:
                startElementData(uri, localName, qName, atts);
                break;

            case flattenTexts:
                startElementFlatten(uri, localName, qName, atts);
                break;

            case wordFrequency:
                startElementWordList(uri, localName, qName, atts);
                break;
        }
    }

    /**
     * <desc> processes teiHeader elements </desc>
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws SAXException
     */
    public void startElementTEIHeader(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // buildPath uses the plain names in stack, so this test matches a titleStmt title whatever
        // its type attribute.
        String path = buildPath();
        if (path.equals("TEI.teiHeader.fileDesc.titleStmt.title"))
        {
            String type = atts.getValue("type");
            if (type != null)
            {
                if (type.equals("main"))
                    collectMainTitle = true;
                else
                if (type.equals("sub"))
                    collectSubtitle = true;
            }
            String lang = atts.getValue("xml:lang");
            if (lang != null && lang.equals("sa-Latn-x-SLP1"))
            {
                if (collectMainTitle)
                    transcodeMainTitle = true;
                else
                if (collectSubtitle)
                    transcodeSubtitle = true;
            }
        }
        else
        if (qName.equals("foreign") && (collectMainTitle || collectSubtitle))
            collectForeign = true;

        if (copyElement != null)
            copyElementTag(qName, atts, "");
        else
        {
            // A list exists for this indexed path only for declared keys, paths derived from a
            // wildcard, or a sourceDesc[n]; each start then appends a new ElementInfo, and its
            // atts stays null when the tag has no attributes, so getValue returns null for it.
            ArrayList<ElementInfo> eis = null;
            eis = buffer.get(buildIndexedKey());
            if (eis != null)
            {
                ElementInfo ei = new ElementInfo(elementNumber);
                if (atts.getLength() > 0)
                    ei.copyAttributes(atts);
                eis.add(ei);
            }
        }
    }

    /**
     * <desc> processes body elements </desc>
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws SAXException
     */
    public void startElementData(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Only elements below TEI.text.body are counted; header elements fall through untouched.
        if (checkPathPrefix("TEI", "text", "body"))
        {
            if (qName.startsWith("div"))
            {
                String type = atts.getValue("type");
                if (type == null)
                    type = "?";
                currentTypePath.add(type);
            }
            else
            if (qName.equals("seg"))
            {
                // The seg has already been pushed, so the second-to-last entry is its parent; a
                // seg outside a p raises SAXException and ends the parse.
                if (!elements.get(elements.size() - 2).equals("p"))
                    throw new SAXException("Unexpected seg element");
                // With div1 type="book" and div2 type="chapter" the key is "book.chapter"; a div
                // without type adds "?", and a seg outside any div uses the empty key.
                String key = concat(currentTypePath); // get current path
                ArrayList<FreqInfo> anas = analysis.get(key);
                if (anas == null)
                {
                    anas = new ArrayList();
                    analysis.put(key, anas);
                }
                String ana = atts.getValue("ana");
                if (ana != null)
                {
                    // The ana tokens are joined with ", " inside brackets, so "#metr #trc" becomes
                    // "[#metr, #trc]"; only the first occurrence records a line number, and later
                    // ones increase the count.
                    String fs[] = ana.split(" ");
                    StringBuilder sbb = new StringBuilder();
                    sbb.append("[");
                    String delim = "";
                    for (String s:fs)
                    {
                        sbb.append(delim);
                        sbb.append(s.trim());
                        delim = ", ";
                    }
                    sbb.append("]");
                    FreqInfo fi = getFreqInfo(anas, sbb.toString());
                    if (fi == null)
                        anas.add(new FreqInfo(sbb.toString(), 1, locator.getLineNumber()));
                    else
                        ++fi.count;
                }
                else
                {
                    FreqInfo fi = getFreqInfo(anas, "[?]");
                    if (fi == null)
                        anas.add(new FreqInfo("[?]", 1, locator.getLineNumber()));
                    else
                        ++fi.count;
                }
            }
        }
    }

    /**
     * <desc>Pushes path of an element, together with any attributes it may have </desc>
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws SAXException
     */
    public void startElementFlatten(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // A body start only turns flattening on; the body itself is never pushed to elementInfo,
        // which matches endElementFlatten turning flattening off before it would pop.
        if (qName.equals("body"))
            startFlattening = true;
		else
			if (getPath().equals("TEI.teiHeader.fileDesc.sourceDesc.bibl.ptr"))
			{
                if (titusLink == null)
                {
                    titusLink = atts.getValue("target");
                    if (titusLink != null)
                        sb.append(String.format("%s\n", titusLink));
                    else
                        titusLink = null;
                }
                else
                    titusLink = null;
			}
		else
        if (startFlattening)
        {
            // Each element below body pushes an ElementInfo with its name and attributes, so
            // elementInfo mirrors the open elements from just under body to the current one.
            if (qName.equals("p"))
                segCount = 0;
            else if (qName.equals("seg"))
                ++segCount;
            ElementInfo ei = new ElementInfo(qName);
            if (atts.getLength() > 0)
                ei.copyAttributes(atts);
            elementInfo.add(ei);
        }
    }

    public void startElementWordList(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // With segtype "#trc", ana "#metr #trc" turns counting on, while "#trc #recons" or a seg
        // without ana turns it off; any other start tag also turns it off.
        if (qName.equals("seg"))
        {
            String ana = atts.getValue("ana");
            if (ana != null && ana.indexOf(segtype) != -1 && ana.indexOf("#recons") == -1)
                processWords = true;
            else
                processWords = false;
        }
        else
            processWords = false;
    }

    /**
     * <desc> Lowest level handler </desc>
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
		// type specific processing
        switch (parseType)
        {
            case extractInfo:
                endElementTEIHeader(uri, localName, qName);
                break;

            case dataSummary:
                endElementData(uri, localName, qName);
                break;

            case flattenTexts:
                endElementFlatten(uri, localName, qName);
                break;

            case wordFrequency:
                endElementWordList(uri, localName, qName);
                break;
        }

        // processing common to all forms of handling
        popName();
        pop();
     }

    /**
     * Any exception from the conversion returns the input unchanged, whereas transcodeText turns
     * the same failure into a SAXException.
     */
    private String transcode(String s)
    {
        try
        {
            return WebServices.transformString(s, tmSLP1toRoman);
        }
        catch (Exception ex)
        {
           return s; // fall back to the untranscoded text
        }
    }

    public void endElementTEIHeader(String uri, String localName, String qName) throws SAXException
    {
        if (locator.getLineNumber() == 130)
            localName = null;
        String path = buildPath();
        // When a foreign inside a collected title closes, its text is transcoded whatever its
        // language and added to whichever title buffer is active; otherwise, closing a title
        // clears that title's flag.
        if (collectForeign && qName.equals("foreign"))
        {
            String s = transcode(foreignBuffer.toString());
            foreignBuffer.setLength(0);
            if (collectMainTitle)
                mainTitleBuffer.append(s);
            else if (collectSubtitle)
                subtitleBuffer.append(s);
            collectForeign = false;
        }
        else if (collectMainTitle)
        {
            if (qName.equals("title"))
                collectMainTitle = false;
        }
        else if (collectSubtitle && qName.equals("title"))
            collectSubtitle = false;

        // At the end of titleStmt one record is written: hyphens become spaces, SLP1 titles are
        // transcoded, and ": " is added only if there is a subtitle, so main "Alpha-Beta" with sub
        // "Notes" gives "Alpha Beta: Notes". The buffers are then cleared, and a write failure is
        // rethrown as SAXException.
        if (titles != null && qName.equals("titleStmt"))
        {
            try
            {
                String delim = "";
                if (subtitleBuffer.length() > 0)
                    delim = ": ";
                String mtb = mainTitleBuffer.toString().replaceAll("-", " ");
                String stb = subtitleBuffer.toString().replaceAll("-", " ");
                if (transcodeMainTitle)
                {
                    mtb = transcode(mtb);
                    transcodeMainTitle = false;
                }
                if (transcodeSubtitle)
                {
                    stb = transcode(stb);
                    transcodeSubtitle = false;
                }
                titles.write(String.format("<text source='Titus'>\n\t<name>%s%s%s</name>\n\t<fileName>%s</fileName>\n</text>\n", mtb, delim, stb, filename));
                mainTitleBuffer.setLength(0);
                subtitleBuffer.setLength(0);
            }
            catch (Exception ex)
            {
                throw new SAXException(ex.getMessage());
            }
        }

        if (copyElement != null)
        {
            debugBuffer.append(String.format("</%s>", qName));
            if (qName.equals(copyElement))
            {
                System.out.println(debugBuffer.toString());
                debugBuffer.setLength(0);
                copyElement = null;
            }
        }
        // The last entry under the full indexed path is the element now closing, if its path is
        // tracked; untracked elements give null.
        ElementInfo ei = getCurrentElement();
        if (ei != null)
        {
            if (qName.equals("foreign"))
            {
                // The text typed inside the foreign went to its own entry, so once it is
                // transcoded it is appended to the parent's newest entry and removed from the
                // foreign's list, which keeps it between the parent text before and after it. The
                // early return skips the ptr and teiHeader steps.
                transcodeText(ei);
                String parentKey = buildParentKey();
                ArrayList<ElementInfo> eis = buffer.get(buildIndexedKey());
                ElementInfo parent = getLastElement(parentKey);
                if (parent != null)
                {
                    parent.buffer.append(eis.get(0).buffer);
                    eis.remove(0);
                }
                return; // don't double copy into parent key because its key was set above inside startElement
            }
            else
            if (ei.getValue("xml:lang") != null)
                transcodeText(ei);

            if (qName.equals("ptr"))
            {
                String parentKey = buildParentKey();
                // A ptr inside a p is added to that paragraph's text as a link whose text and
                // target are both the target value, and the ptr entry is removed; a ptr elsewhere,
                // such as in a bibl, is kept for dumpSources.
                if (parentKey.endsWith(".p")) // but ptr can also be inside publicationStmt
                {
                    ArrayList<ElementInfo> eis = buffer.get(buildIndexedKey());
                    ElementInfo parent = getLastElement(parentKey);
                    if (eis.size() > 0)
                    {
                        String url = eis.get(0).atts.get("target");
                        if (url != null)
                        {
                            if (parent != null)
                                parent.buffer.append(String.format("<a target='copyright' href='%s'>%s</a>", url, url));
                            else
                                System.out.format("%s has not been added to buffer hash in TEICatalog constructor", path);
                        }
                        eis.remove(0);
                    }
                }
            }
        }
        else
        if (isTeiHeader(qName))
            dumpCatalogEntry();
    }

	public void endElementData(String uri, String localName, String qName) throws SAXException
	{
        if (checkPathPrefix("TEI", "text", "body"))
        {
            // This pops the type pushed by startElementData; both tests run while the div is still
            // on the path, so pushes and pops stay balanced.
            if (qName.startsWith("div"))
                currentTypePath.remove(currentTypePath.size() - 1);
        }
	}

    public void endElementFlatten(String uri, String localName, String qName) throws SAXException
    {
        boolean isSLP1;
        // Flattening is turned off before anything else, so the body end tag produces no line and
        // pops nothing.
        if (qName.equals("body"))
            startFlattening = false;
        if (startFlattening)
        {
            // Only a seg end tag with non-blank text produces an output line; any other end tag
            // below body just pops its ElementInfo.
            String content = flattenContent.toString().trim();
            if (content.length() > 0)
            {
                isSLP1 = true; // enough exceptions just to assume it
                if (qName.equals("seg"))
                {
                    StringBuilder path = new StringBuilder(); // first the path (paths hash)
                    String pathDelim = "";
                    StringBuilder sbb = new StringBuilder();
                    String ignore = "";
                    String delim = "";
                    boolean haveDiv1 = true; // in case there is content without div1
                    // segCount includes this seg, so in a paragraph with three segs the second and
                    // third lines start with "+".
                    if (segCount > 1) // more than one internal segment
                        sbb.append("+"); // indicates a sequence more than 1
                    // Builds the line's prefix from the open elements: div1 type="book" n="2",
                    // div2 type="chapter" n="5", p, and seg ana="#metr #trc" give
                    // "book[2].chapter[5].p.seg[ms__]", with path "book.chapter" and "book" added
                    // to types under div1.
                    for (ElementInfo ei:elementInfo)
                    {
                        if (ei.qName.startsWith("div"))
                        {
                            if (!ei.qName.startsWith("div1"))
                                haveDiv1 = false;
                            String type = ei.getValue("type");
                            if (type == null)
                                type = ei.qName + "?";
                            String n = ei.getValue("n");
                            if (n == null)
                                n = "";
                            else
                                n = String.format("[%s]", n);
                            sbb.append(String.format("%s%s%s", delim, type, n));

                            ArrayList<String> a = types.get(ei.qName);
                            if (a == null)
                            {
                                a = new ArrayList();
                                types.put(ei.qName, a);
                            }
                            if (!a.contains(type))
                                a.add(type);
                            path.append(String.format("%s%s", pathDelim, type));
                            pathDelim = ".";
                        }
                        else if (ei.qName.equals("seg"))
                        {
							String ana = "";
							if (filename.endsWith("ab.xml"))
                                ana = "";
                            // A seg with no attributes at all gets an empty ana and no hSegType
                            // entry, while a seg that has attributes but no ana is filed under
                            // "eng"; both cases are counted in missingAna.
                            if (ei.atts != null)
                            {
                                ana = ei.atts.get("ana");
                                if (ana == null)
                                {
                                    ArrayList<String> a = hSegType.get("eng");
                                    if (a == null)
                                    {
                                        a = new ArrayList();
                                        hSegType.put("eng", a);
                                    }
                                    if (!a.contains(fileid))
                                        a.add(fileid);
                                    ana = "";
                                }
                                else
                                {
                                    ana = normalizeAna(ana);
                                    ana = String.format("[%s]", ana);
                                    ArrayList<String> a = hSegType.get(ana);
                                    if (a == null)
                                    {
                                        a = new ArrayList();
                                        hSegType.put(ana, a);
                                    }
                                    if (!a.contains(fileid))
                                        a.add(fileid);
                                }
                                String lang = ei.atts.get("xml:lang");
                                isSLP1 = lang != null && lang.endsWith("-SLP1");
                            }
							// count segments without ana per file
							if (ana.length() == 0)
							{
								int n = 0;
                                if (missingAna.get(filename) != null)
									n = missingAna.get(filename);
								++n;
                                missingAna.put(filename, n);
							}
                            sbb.append(String.format("%s%s%s", delim, ei.qName, ana));
                        }
                        else
                            sbb.append(String.format("%s%s", delim, ei.qName));
                        delim = ".";
                    }
                    // haveDiv1 is also true when the seg has no div ancestors at all; each such
                    // seg stores its text and a "?" that addLastVerse overwrites straight away.
                    if (haveDiv1)
                    {
                        div1.add(content);
                        lastVerse.add("?");
                    }
                    if (ignore.length() == 0)
                    {
                        // lv is set only for this call, so addLastVerse writes the last bracketed
                        // number of this seg's path into the newest lastVerse entry.
                        lv = sbb.toString();
                        addLastVerse();
                        lv = null;
                    }
                    sb.append(String.format("%s", sbb.toString()));
                    sb.append(": ");
                    sb.append(flattenContent.toString().trim());
                    sb.append("\n");

                    // Records the dotted div type path, "book.chapter" in the example above, under
                    // the full filename.
                    String spath = path.toString();
                    ArrayList<String> a = paths.get(spath);
                    if (a == null)
                    {
                        a = new ArrayList();
                        paths.put(spath, a);
                    }
                    if (!a.contains(filename))
                        a.add(filename);
                }
            }
            // Every end tag below body pops the entry its start tag pushed, whether or not a line
            // was written.
            int last = elementInfo.size()-1;
            elementInfo.remove(last);
        }
        // Runs for every end tag, including those outside body, so collected text never carries
        // across an end tag.
        flattenContent.setLength(0);
    }

    public void endElementWordList(String uri, String localName, String qName) throws SAXException
    {
        if (qName.equals("seg") && processWords)
            doWords();
        // Any end tag stops collection, so text after the end of a child element inside a seg is
        // never counted.
        processWords = false;
    }

    // updates numTexts, workingfrequency and totalfrequency for the words of the current segment
    private void doWords()
    {
        String s;
        // The buffer holds the text of one matching seg and is cleared here before any word is
        // counted.
        String[] words = wordBuffer.toString().split("\\s+");
        wordBuffer.setLength(0);
        for (String word : words)
        {
            wordre.reset(word);
            boolean isWord = wordre.find(); // exclude punctuation
            if (isWord)
            {
                ArrayList<SLP1Partition> a = FSM.partition(word, segtype != null, sb, FSM.slpCharacter); // partition word
                for (SLP1Partition sp:a)
                {
                    if (sp.isSLP1)
                    {
                        s = sp.part;
                        s = removeAccents(s);
                        WordInfo wi = wordh.get(s);
                        // A word is marked with the setting of the file where it is first seen;
                        // later occurrences under the other setting are not counted at all.
                        boolean sandhiRemoved = segtype.equals("#trc");
                        if (wi == null)
                        {
                            wi = new WordInfo();
                            wordh.put(s, wi);
                            wi.sandhiRemoved = sandhiRemoved;
                        }
                        if (wi.sandhiRemoved == sandhiRemoved)
                        {
                            // workingfrequency is reset to 0 at the end of each document, so
                            // numTexts rises once per file that contains the word.
                            if (wi.workingfrequency == 0)
                                ++wi.numTexts; // only first time looking at the word in this file
                            ++wi.workingfrequency;
                            ++wi.totalfrequency;
                        }
                    }
                }
           }
        }
    }

    /**
     * Keeps letters, '|' and apostrophes and drops every other character. Each dropped character
     * is recorded once in the static droppedCharacters table, so it can be seen what was removed
     * across all files.
     */
    private String removeAccents(String word)
    {
        accentbfr.setLength(0);
        char ch;
        int len = word.length();
        for (int i = 0; i < len; ++i)
        {
            ch = word.charAt(i);
            // Character.isLetter accepts letters of any script, so only marks, digits, punctuation
            // and similar characters are removed; for example "ab/c" becomes "abc" and '/' is
            // recorded.
            if (ch == '|' || ch == '\'' || Character.isLetter(ch))
                accentbfr.append(ch);
            else
            {
                if (droppedCharacters.get(ch) == null)
                    droppedCharacters.put(ch, true);
            }
        }
        return accentbfr.toString();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one run of text over several calls, and every handler only appends, so the
        // split does not change the result.
        switch (parseType)
        {
            case extractInfo:
                charactersTEIHeader(ch, start, length);
                break;

            case dataSummary:
                charactersData(ch, start, length);
                break;

            case flattenTexts:
                charactersFlatten(ch, start, length);
                break;

            case wordFrequency:
                charactersWordList(ch, start, length);
                break;
        }
    }

    public void charactersTEIHeader(char[] ch, int start, int length) throws SAXException
    {
        // The title buffers get the raw text before whitespace is squeezed; squeezing works on
        // each chunk separately, so two chunks can still meet in a double space.
        String content = new String(ch, start, length);
        if (collectForeign)
            foreignBuffer.append(content);
        else if (collectMainTitle)
            mainTitleBuffer.append(content);
        else if (collectSubtitle)
            subtitleBuffer.append(content);
        // squeeze white space into single blanks
        content = Regex.replace(content, "[\\n\\t]", " ");
        content = Regex.replace(content, " {2,}", " ");
        if (copyElement != null)
            debugBuffer.append(content);
        else
        {
            // Text goes only to the innermost element, and only if its full indexed path is
            // tracked, so text inside an untracked child such as a hi within a title is not added
            // to the title.
            ElementInfo ei = getCurrentElement();
            if (ei != null)
                getCurrentElement().buffer.append(content);
        }
    }

    /**
     * dataSummary reads only attributes, so text is ignored.
     */
    public void charactersData(char[] ch, int start, int length) throws SAXException
    {
    }

    public void charactersFlatten(char[] ch, int start, int length) throws SAXException
    {
        if (startFlattening)
        {
            String s = new String(ch, start, length);
            // Newlines and tabs become spaces, but runs of spaces are kept; the trim happens when
            // the seg ends.
            flattenContent.append(s.replaceAll("[\n\t]", " "));
        }
    }

    public void charactersWordList(char[] ch, int start, int length) throws SAXException
    {
        if (processWords)
            wordBuffer.append(new String(ch, start, length));
    }

    // ----------------- End of SAX overrides --------------------------

	private String normalizeAna(String ana)
	{
		// Produces four characters: kind, form, accent and variant letter, with "?" or "_" where
		// nothing matches. "#prose #trl #acc #var-b" gives "pcab", and "#metr #trc" gives "ms__";
		// "#metr" takes priority over "#prose", and "com" may appear anywhere in the value.
		StringBuilder sbb = new StringBuilder();
		// first character: kind of text
		if (ana.indexOf("#metr") != -1)
			sbb.append("m");
		else
		if (ana.indexOf("#prose") != -1)
			sbb.append("p");
		else
		if (ana.indexOf("com") != -1)
			sbb.append("c");
		else
			sbb.append("?");

		// second character: form of the text
		if (ana.indexOf("#trl") != -1)
			sbb.append("c");
		else
		if (ana.indexOf("#trc") != -1)
			sbb.append("s");
		else
		if (ana.indexOf("#recon") != -1)
			sbb.append("r");
		else
			sbb.append("_");
		
		// third character: accents
		if (ana.indexOf("#acc") != -1)
			sbb.append("a");
		else
			sbb.append("_");

		// fourth character: the one following #var-
		int n = ana.indexOf("#var-");
		if (n != -1)
		{
			// The character just after "#var-" is kept as written.
			char ch = ana.charAt(n + 5);
			sbb.append(ch);
		}
		else
			sbb.append("_");

		return sbb.toString();
	}

    private String concat(ArrayList<String> a)
    {
        // Joins with '.', so an empty list gives "", which is the analysis key for a seg outside
        // any div.
        StringBuilder sbb = new StringBuilder();
        String delim = "";
        for (String s:a)
        {
            sbb.append(delim);
            sbb.append(s);
            delim = ".";
        }
        return sbb.toString();
    }

    private void push(String qName)
    {
        // stack holds plain qNames without name extensions or indexes; buildPath joins them.
        stack.add(qName);
    }

    private void pop()
    {
        stack.remove(stack.size() - 1);
    }

    private String buildPath()
    {
        // The local sb hides the output field, so this path string is never written to the output.
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String s:stack)
        {
            sb.append(delim);
            sb.append(s);
            delim = ".";
        }
        return sb.toString();
    }

    private void pushName(String qName, Attributes atts)
    {
        // For a sourceDesc the group counter goes up and a new list is made under its indexed key,
        // for example "TEI.teiHeader.fileDesc.sourceDesc[2]". Other elements get index 0, and a
        // list is made for their indexed key only when the unindexed or wildcard key is declared,
        // which is how "…sourceDesc[1].bibl.editor" or a path ending in foreign gets a list.
        elements.add(nameFixup(qName, atts));
        String key = buildKey(); // the unbracketed name
        Integer cnt = groupExtensions.get(key);
        if (cnt != null)
        {
            // The counter is never decreased when a sourceDesc closes, so successive sourceDesc
            // elements keep numbering upward within one file.
            cnt = new Integer(cnt.intValue() + 1);
            groupExtensions.put(key, cnt); // registers "most recent"
            elementIndexes.add(cnt);
            buffer.put(buildIndexedKey(), new ArrayList());
        }
        else
        {
            elementIndexes.add(zero);
            String indexedKey = buildIndexedKey();
            if (buffer.get(indexedKey) == null && buffer.get(key) != null)
                buffer.put(indexedKey, new ArrayList());
        }
    }

    private void popName()
    {
        // Removes the last entry from both lists at once, which keeps them the same length.
        int last = elements.size() - 1;
        elements.remove(last);
        elementIndexes.remove(last);
    }

    private String nameFixup(String qName, Attributes atts)
    {
        // The key is built from the parent path before the new element is added, so under a
        // titleStmt a title with type="sub" is looked up as
        // "TEI.teiHeader.fileDesc.titleStmt.title" and returned as "title[sub]".
        String key = buildKey();
        key = String.format("%s.%s", key, qName);
        String attName = nameExtensions.get(key);
        if (attName != null)
        {
            String value = atts.getValue(attName);
            if (value != null)
                return String.format("%s[%s]", qName, value);
            else
                return qName;
        }
        return qName;
    }

    /**
     * SLP1 text is transcoded to Roman, and then every single bracketed character such as "[x]" is
     * reduced to the bare character. Any other language appends foreignText, which nothing shown
     * ever fills, as does an element without xml:lang.
     */
    private void transcodeText(ElementInfo ei) throws SAXException
    {
        if (ei.atts != null)
        {
            if ("sa-Latn-x-SLP1".equals(ei.getValue("xml:lang")))
            {
               try
                {
                    String transcodedText = WebServices.transformString(ei.buffer.toString(), tmSLP1toRoman);
                    ei.buffer.setLength(0);
                    // Each bracketed single character is unwrapped after transcoding, so "k[a]t"
                    // becomes "kat".
                    String pattern = "\\[(.)\\]";
                    transcodedText = transcodedText.replaceAll(pattern, "$1");
                    ei.buffer.append(transcodedText);
                }
                catch (Exception ex)
                {
                    throw new SAXException(ex.getMessage());
                }
            }
            else
                ei.buffer.append(foreignText);
        }
        else
            ei.buffer.append(foreignText);
    }

    private void dumpCatalogEntry()
    {
        ArrayList<ElementInfo> a;
        if (filename.toLowerCase().contains("monier"))
            filename = filename;
        // The page order is prologue, button form with hidden inputs, then the title, publication,
        // subject and source sections, and finally the trailer include.
        sb.append(headerTemplate);
        sb.append("<div class='TXTbuttons'>\n");
        sb.append("<form id='buttons' action='TextViewer' method='get'>\n");
        if (generateButtons)
        {
            String displayType;
            for (int i = 0; i < headerButtonsTemplate.length; ++i)
            {
                String template = headerButtonsTemplate[i];
                displayType = hasFormat(i) ? "inline" : "none";
                sb.append(String.format(template, displayType, i));
            }
        }
        sb.append(String.format("<input id='format' name='format' type='hidden' value=''/>\n"));
        sb.append(String.format("<input id='name' name='name' type='hidden' value='%s'/>\n", fileid)); // file
        // This list is declared in the constructor, so it is never null; without a main title the
        // plain text "No main title" goes inside the form.
        a = buffer.get("TEI.teiHeader.fileDesc.titleStmt.title[main]");
        if (a.size() > 0)
            sb.append(String.format("<input id='title' name='title' type='hidden' value='%s'/>\n", a.get(0).buffer.toString()));
        else
            sb.append("No main title");
        // ${texttype} is left as an expression for the JSP page to fill in.
        sb.append("<input id='texttype' name='texttype' type='hidden' value=${texttype}/>\n");
        sb.append("</form>\n</div>\n");
        dumpTitle();
        dumpPublication();
        dumpProfile();
        dumpSources();
        sb.append(trailerTemplate);
    }

    private boolean hasFormat(int n)
    {
        // Only the plain-text button, index 0, is shown; the others are written with display none.
        if (n == 0) // plain text
            return true;
        else
            return false;
    }

    private void dumpTitle()
    {
        // processTitle writes the Title and Subtitle rows, while the title field is built
        // separately as "main: sub" for getLink and getTextInfo.
        processTitle("TEI.teiHeader.fileDesc.titleStmt.title");
        title = getBuffer("TEI.teiHeader.fileDesc.titleStmt.title[main]"); // main title, with subtitle if present
        String subtitle = getBuffer("TEI.teiHeader.fileDesc.titleStmt.title[sub]");
        if (subtitle.length() > 0)
            title = String.format("%s: %s", title, subtitle);
		dumpElement("TEI.teiHeader.fileDesc.titleStmt.author", "Author: "); // yes, these are multiple
		dumpElement("TEI.teiHeader.fileDesc.titleStmt.editor", "Editor: "); // yes, multiple
		
		ArrayList<ElementInfo> respNames = buffer.get("TEI.teiHeader.fileDesc.titleStmt.respStmt.name");
		ArrayList<ElementInfo> respResps = buffer.get("TEI.teiHeader.fileDesc.titleStmt.respStmt.resp");
		// Names and resps are paired by position only when their counts match; otherwise no
		// contributor rows are written and a message is printed.
		if (respNames.size() == respResps.size()) // responsibility statement
		{
			ElementInfo eiName; ElementInfo eiResp;
			int len = respNames.size();
			for (int i = 0; i < len; ++i)
			{
				eiName = respNames.get(i); eiResp = respResps.get(i);
				sb.append(String.format(dataTemplate, "Contributor: ", eiName.buffer.toString()));
				sb.append(String.format(dataTemplate, "Contributions: ", eiResp.buffer.toString()));
            }
		}
		else
			System.out.println("names != resps");
		dumpElement("TEI.teiHeader.fileDesc.editionStmt.edition", "Version: ");
        String series = getSeries(-1);
        if (series.length() != 0)
            sb.append(String.format(dataTemplate, "Series: ", series));
	}

	private void dumpElement(String key, String intro)
	{
        // The key must be one declared in the constructor. Non-blank entries are joined with "; "
        // into a single row, and nothing is written if every entry is blank.
        String delim = "";
		ArrayList<ElementInfo> eis = buffer.get(key);
        StringBuilder sbb = new StringBuilder();
        for (ElementInfo ei: eis)
        {
            if (!isBufferEmpty(ei.buffer))
            {
                sbb.append(String.format("%s%s", delim, ei.buffer));
                delim = "; ";
            }
        }
		if (sbb.length() > 0)
			sb.append(String.format(dataTemplate, intro, sbb.toString()));
	}

    private void dumpPublication()
    {
        String publisher = getBuffer("TEI.teiHeader.fileDesc.publicationStmt.publisher");
        String address = getBuffer("TEI.teiHeader.fileDesc.publicationStmt.pubPlace.address.addrLine");
        String date = getBuffer("TEI.teiHeader.fileDesc.publicationStmt.date");
        // Only a trailing number is kept, so "March 1999" becomes ", 1999"; a date that does not
        // end in digits is used unchanged with no separator. The row is written even when all
        // three parts are empty.
        Regex re = new Regex(date, "(\\d+)$");
        if (re.find())
            date = ", " + re.getGroup(1);
        String publication = String.format("%s: %s%s", address, publisher, date);
        sb.append(String.format(dataTemplate, "Publication: ", publication));
        
        ArrayList<ElementInfo> eis = buffer.get("TEI.teiHeader.fileDesc.publicationStmt.availability.p");
        for (ElementInfo ei:eis)
        {
            if (ei.buffer.lastIndexOf("COPYRIGHT") == -1) // if not part of footer ...
                sb.append(String.format(dataTemplate, "Copyright: ", ei.buffer.toString()));
        }
    }

    private void dumpSources()
    {
        // Visits sourceDesc[1], sourceDesc[2] and so on until a number has no list, always using
        // the first entry of each field; the counter goes up at the bottom of the body, because
        // the loop header has no update.
        for (int i = 0;;)
        {
            ArrayList<ElementInfo> eis = buffer.get(String.format("TEI.teiHeader.fileDesc.sourceDesc[%d]", i + 1));
            if (eis == null)
                break;
            String sourceDesc = String.format("TEI.teiHeader.fileDesc.sourceDesc[%d].bibl", i + 1);
            String sourceTitle = getBuffer(sourceDesc + ".title[main]", 0);
            String editor = getBuffer(sourceDesc + ".editor", 0);
            String pubPlace = getBuffer(sourceDesc + ".pubPlace", 0);
            String publisher = getBuffer(sourceDesc + ".publisher", 0);
            String date = getBuffer(sourceDesc + ".date", 0);
            eis = buffer.get(sourceDesc + ".ptr");
            String ptr = null;
            if (eis != null && eis.size() > 0)
            {
                ElementInfo ei = eis.get(0);
                ptr = ei.atts.get("target");
            }
            String series = getSeries(i + 1);
            String publication = "";
            boolean empty = true;
            if (sourceTitle.length() > 0 || editor.length() > 0)
                empty = false;
            // Publication is built as place ": " publisher ", " date, so "Leipzig", "P", "1900"
            // gives "Leipzig: P, 1900", and without a publisher it gives "Leipzig: 1900".
            if (pubPlace.length() > 0 || publisher.length() > 0 || date.length() > 0)
            {
                if (pubPlace.length() > 0)
                    pubPlace += ": ";
                if (publisher.length() > 0 && date.length() > 0)
                    date = ", " + date;
                publication = pubPlace + publisher + date;
                empty = false;
            }
            // A source section is written only when it has a title, editor or publication data,
            // and once written it always has an Editor row, even an empty one.
            if (!empty)
            {
                sb.append("<div class='BIBsec'>Source</div>\n");
                processTitle(sourceDesc + ".title");
                sb.append(String.format(dataTemplate, "Editor: ", editor));
                sb.append(String.format(dataTemplate, "Publication: ", publication));
                if (series.length() > 0)
                    sb.append(String.format(dataTemplate, "Series: ", series));
                if (ptr != null)
                {
                    String link = String.format("<a target='source' href='%s'>%s</a>", ptr, ptr);
                    sb.append(String.format(dataTemplate, "Web Page:", link));
                }
            }
            ++i;
        }
    }

    /**
     * <desc> Produces the title for source or our texts </desc>
     * @param key
     */
    private void processTitle(String key)
    {
        // Requires a main title. A desc that comes before the first sub in document order, or any
        // desc when there is no sub, is added to the main title, and the next desc goes with the
        // subtitle. So main A, desc B, sub C, desc D gives "A: B" and "C: D", while main, sub,
        // desc gives "A" and "C: desc". Only the first sub is used.
        String theTitle = "";
        ElementInfo main = null;
        ElementInfo desc = null;
        ElementInfo sub = null;
        ArrayList<ElementInfo> titles = buffer.get(key + "[main]");
        if (titles != null && titles.size() != 0)
        {
            main = titles.get(0);
            ArrayList<ElementInfo> desctitle = buffer.get(key + "[desc]");
            if (desctitle != null && desctitle.size() > 0)
                desc = desctitle.get(0);
            ArrayList<ElementInfo> subtitle = buffer.get(key + "[sub]"); // there can be more than 1
            if (subtitle != null && subtitle.size() > 0)
                sub = subtitle.get(0);
            if (main != null)
            {
                theTitle = main.buffer.toString();
                if (desc != null && (sub == null || (desc.number < sub.number)))
                {
                    theTitle = String.format("%s: %s", theTitle, desc.buffer);
                    if (desctitle.size() > 1)
                        desc = desctitle.get(1);
                    else
                        desc = null;
                }
                sb.append(String.format(dataTemplate, "Title: ", theTitle));
                if (sub != null)
                {
                    String st = sub.buffer.toString();
                    if (desc != null)
                        st = String.format("%s: %s", st, desc.buffer.toString());
                    sb.append(String.format(dataTemplate, "Subtitle: ", st));
                }
            }
        }
        else
            sb.append(String.format(dataTemplate, "Title: ", "No main title"));
    }

    private String getSeries(int n)
    {
        String series = null;
        String biblscope = null;
        // n is -1 for the text's own titleStmt series and the sourceDesc number otherwise; only
        // the titleStmt values are trimmed.
        if (n != -1)
        {
            series = getBuffer(String.format("TEI.teiHeader.fileDesc.sourceDesc[%d].bibl.series", n), 0);
            biblscope = getBuffer(String.format("TEI.teiHeader.fileDesc.sourceDesc[%d].bibl.series.biblScope", n), 0);
        }
        else
        {
            series = getBuffer("TEI.teiHeader.fileDesc.titleStmt.series", 0).trim();
            biblscope = getBuffer("TEI.teiHeader.fileDesc.titleStmt.series.biblScope", 0).trim();
        }
        // The two values are joined with a space, and "" is returned only when both are empty.
        if (series.length() > 0 || biblscope.length() > 0)
            return String.format("%s %s", series, biblscope);
        return "";
    }

    private void dumpProfile()
    {
        // Keyword items are joined with ", ". The text after '#' in the first catRef target is
        // looked up in h, so "#poetry" is shown as h's value for "poetry"; without a match the raw
        // target is kept. With no catRef the value is "None", and a catRef without a target gives
        // no SubjectSL row.
        ArrayList<ElementInfo> eis = buffer.get("TEI.teiHeader.profileDesc.textClass.keywords.list.item");
        StringBuilder sbb = new StringBuilder();
        String delim = "";
        for (ElementInfo ei:eis)
        {
            sbb.append(String.format("%s%s", delim, ei.buffer.toString()));
            delim = ", ";
        }
        String catref = null;
        ArrayList<ElementInfo> a = buffer.get("TEI.teiHeader.profileDesc.textClass.catRef");
        if (a.size() > 0)
        {
            ElementInfo ei = a.get(0);
            catref = ei.getValue("target");
            if (catref != null)
			{
				Regex re = new Regex(catref, "#(.*)$");
				if (re.find())
				{
					String sl = h.get(re.getGroup(1));
					if (sl != null)
						catref = sl;
				}
			}
        }
		else
			catref = "None";
		
		if (!isBufferEmpty(sbb))
            sb.append(String.format(dataTemplate, "SubjectLC: ", sbb.toString()));
        if (catref != null)
            sb.append(String.format(dataTemplate, "SubjectSL: ", catref));
    }

    private String getBuffer(String key)
    {
        // Returns the text of the first entry under the key, or "" when the key is absent or has
        // no entries.
        ElementInfo ei = getFirstElement(key);
        if (ei != null)
            return ei.buffer.toString();
        return "";
    }

    private String getBuffer(String key, int idx)
    {
        // Same as the one-argument form, but for entry idx, and "" when idx is past the end.
        ElementInfo ei = getElement(key, idx);
        if (ei != null)
            return ei.buffer.toString();
        return "";
    }

    private ElementInfo getElement(String key, int idx)
    {
        ArrayList<ElementInfo> eis = buffer.get(key);
        if (eis != null)
        {
            if (eis.size() > idx)
                return eis.get(idx);
            return null;
        }
        return null;
    }

    private ElementInfo getFirstElement(String key)
    {
        ArrayList<ElementInfo> eis = buffer.get(key);
        if (eis != null)
        {
            if (eis.size() > 0)
                return eis.get(0);
            return null;
        }
        return null;
    }

    private ElementInfo getLastElement(String key)
    {
        // The newest entry under a key is the element of that path that is currently open, or the
        // last one closed.
        ArrayList<ElementInfo> eis = buffer.get(key);
        if (eis != null)
        {
            int idx = eis.size() - 1;
            if (idx >= 0)
                return eis.get(idx);
            return null;
        }
        return null;
    }
    
    private ElementInfo getCurrentElement()
    {
        // Returns the entry of the element now at the top of the path, or null if its indexed path
        // is not tracked.
        String key = buildIndexedKey();
        return getLastElement(key);
    }

    private void copyElementTag(String qName, Attributes atts, String prefix)
    {
        // Debug echo only: writes the start tag with its attributes quoted in single quotes and a
        // trailing space before '>'.
        debugBuffer.append(String.format("%s<%s ", prefix, qName));
        debugBuffer.append(copyAtts(atts));
        debugBuffer.append(">");
    }

    private String copyAtts(Attributes atts)
    {
        StringBuilder sbb = new StringBuilder();
        int numatts = atts.getLength();
        for (int i = 0; i < numatts; ++i)
        {
            sbb.append(atts.getQName(i));
            sbb.append("='");
            sbb.append(atts.getValue(i));
            sbb.append("' ");
        }
        return sbb.toString();
    }

    private boolean isTeiHeader(String qName)
    {
        // checkPath needs exactly one more level than the names given, so only a teiHeader that is
        // a direct child of a TEI root matches.
        boolean rc = qName.equals("teiHeader") && checkPath("TEI");
        return rc;
    }

    private boolean isBufferEmpty(StringBuilder buffer)
    {
        // Every character at or below a space counts as blank, so a buffer of only newlines and
        // spaces is empty, while a non-breaking space counts as content.
        for (int i = 0; i < buffer.length(); ++i)
        {
            if (buffer.charAt(i) > ' ')
                return false;
        }
        return true;
    }

    private String getPath()
    {
        // Includes the name extensions but no [n] indexes, for example
        // "TEI.teiHeader.fileDesc.sourceDesc.bibl.ptr" in every sourceDesc.
        StringBuilder sbb = new StringBuilder();
        int len = elements.size();
        String delim = "";
        for (int i = 0; i < len; ++i)
        {
            sbb.append(delim);
            sbb.append(elements.get(i));
            delim = ".";
        }
        return sbb.toString();
    }

    private boolean checkPath(String... path)
    {
        // Matches a path exactly one level deeper than the given prefix, without checking the last
        // name; checkPath("TEI") is true for TEI.teiHeader and for TEI.text.
        boolean okay = false;
        if (elements.size() == path.length + 1)
        {
            okay = true;
            for (int i = 0; i < path.length && okay; ++i)
                okay = elements.get(i).equals(path[i]);
        }
        return okay;
    }

    private boolean checkPathPrefix(String... path)
    {
        // Matches any path that starts with the given names at any depth, so TEI.text.body.div1.p
        // passes checkPathPrefix("TEI", "text", "body").
        boolean okay = elements.size() >= path.length;
        for (int i = 0; i < path.length && okay; ++i)
        {
            okay = elements.get(i).equals(path[i]); // is path[i] equal to elements[i]
        }
        return okay;
    }

    private String buildKey()
    {
        keybfr.setLength(0);
        String delim = "";
        for (String element: elements)
        {
            keybfr.append(delim);
            keybfr.append(element);
            delim = ".";
        }
        String key = keybfr.toString();
        // Folding every foreign and ptr into one wildcard key lets pushName make a list for each
        // occurrence without declaring every parent path.
        if (key.endsWith(".foreign"))
            key = "*.foreign";
        else
        if (key.endsWith(".ptr"))
            key = "*.ptr";
        return key;
    }

    private String buildIndexedKey()
    {
        keybfr.setLength(0);
        int len = elements.size();
        String delim = "";
        // Adds [n] only where the index is non-zero, so a key looks like
        // "TEI.teiHeader.fileDesc.sourceDesc[2].bibl.editor".
        for (int i  = 0; i < len; ++i)
        {
            keybfr.append(delim);
            keybfr.append(elements.get(i));
            int index = elementIndexes.get(i).intValue();
            if (index != 0)
                keybfr.append(String.format("[%d]", index));
            delim = ".";
        }
        return keybfr.toString();
    }

    private String buildParentKey()
    {
        String key = buildIndexedKey();
        // Drops the last segment, so the element needs at least one ancestor; a foreign's parent
        // key is the title or paragraph it sits in.
        return key.substring(0, key.lastIndexOf("."));
    }
    
    FreqInfo getFreqInfo(ArrayList<FreqInfo> a, String val)
    {
        // Linear search by exact string, returning null when the value has not been seen under
        // this key.
        for (FreqInfo fi:a)
        {
            if (fi.s.equals(val))
                return fi;
        }
        return null;
    }

    private void addLastVerse()
    {
        if (lv == null)
            return;
        String x = "?";
        // Takes the digits from the last bracket group that contains any:
        // "book[2].chapter[5].p.seg[ms__]" gives 2, then 5, and "[ms__]" has no digits, so 5 goes
        // into the newest lastVerse entry; with no digits at all "?" is written.
        Regex re = new Regex(lv, "(\\[[^\\]]+\\])");
        while (re.find())
        {
            String s = re.getGroup(1);
            Regex re2 = new Regex(s, ".(\\d+)");
            if (re2.find())
                x = re2.getGroup(1);
        }
        int n = lastVerse.size() - 1;
        if (n >= 0)
            lastVerse.set(n, x);
    }

    public void msg(String text) throws SAXException
    {
        // Raises a SAXException whose message starts with "line.column" from the locator.
        throw new SAXException(String.format("%d.%d %s", locator.getLineNumber(), locator.getColumnNumber(), text));
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
        // Rethrowing stops the parse, and the entry method passes the exception on to its caller.
        throw exception;
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // The parser supplies this before the first event, and dataSummary's line numbers depend
        // on it.
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void endDocument() throws SAXException
    {
        // fixup the last div
         if (parseType == flattenTexts)
            addLastVerse();
         else
         if (parseType == wordFrequency)
         {
            Enumeration<String> en = wordh.keys();
            while (en.hasMoreElements())
            {
                WordInfo wi = wordh.get(en.nextElement());
                if (wi.numTexts > 1)
                    parseType = wordFrequency;
                if (wi.workingfrequency > wi.maxfrequency)
                {
                    wi.maxfrequency = wi.workingfrequency;
                    wi.filename = fileid;
                }
                wi.workingfrequency = 0;
            }
         }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Header entries use the number constructor for document order, and flatten entries use the
     * qName constructor; atts stays null until copyAttributes runs.
     */
    private class ElementInfo
    {
        String qName;
        Hashtable<String,String> atts;
        StringBuilder buffer = new StringBuilder();
        int number;

        public ElementInfo(int number)
        {
            this.number = number;
        }

        public ElementInfo(String qName)
        {
            this.qName = qName;
        }
        
        void copyAttributes(Attributes a)
        {
            // Attributes are keyed by qualified name, so xml:lang is found under "xml:lang".
            atts = new Hashtable();
            int len = a.getLength();
            for (int i = 0; i < len; ++i)
                atts.put(a.getQName(i), a.getValue(i));
        }

        String getValue(String name)
        {
            if (atts != null)
                return atts.get(name);
            return null;
        }
    }

    /**
     * One ana value for a type path: s is its bracketed text, count its occurrences, and location
     * the line of its first occurrence.
     */
    private class FreqInfo
    {
        public String s;
        public int count;
        public int location;

        public FreqInfo(String s, int count, int location)
        {
            this.s = s;
            this.count = count;
            this.location = location;
        }
    }
}
