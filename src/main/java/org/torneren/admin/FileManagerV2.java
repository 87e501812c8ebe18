/*
 * Builds the web assets for one Sanskrit text named in an XML description file: copies of the text
 * in other encodings, HTML pages with a link around each word, a JavaScript index of the verse
 * hierarchy, a JSP catalog entry, and word frequency lists. updateFiles is the main driver; it
 * opens the `_zip.sh` script writer that createPage appends to, so createPage and doAltEncoding
 * can only run inside it. Several fields carry state across calls: fsmh caches finite-state
 * machines for every encoder and TransformMap, linkNumber numbers the paragraphs of one page, and
 * offset and lastSectionValues track verses while the index is built. The word-list methods work
 * separately: createWordList counts words, writeWordList stores a list under wordlists/, and
 * getWordList, transformWordLists and findVerses read the stored lists or texts back.
 */
package org.torneren.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.RawDecoder;
import org.torneren.RawEncoder;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.SubjectClassifications;
import org.torneren.TEICatalog;
import org.torneren.XML;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class supports creating aspects of a website corresponding to a Sanskrit
 * text: paged files with verse links for each encoding, a JavaScript index of
 * the verse hierarchy, a catalog entry, and word frequency lists.
 * <br/>
 * <br/>
 * All files are created from an XML text description file.
 */
public class FileManagerV2 {

    /**
     * Matches strings made only of ASCII digits; closePreviousElements uses it to test whether
     * every collected verse value is an integer.
     */
    private Regex intcheck = new Regex("", "^\\d+$");
    /**
     * Verse values of the innermost group now being read by createGeometryScript;
     * closePreviousElements writes them out and then empties the list.
     */
    private ArrayList<String> lastSectionValues = new ArrayList<>();
    /**
     * Tab indentation per nesting level of the index script, indexed by level.
     * closePreviousElements reads marginSize[numSections], so the eleven entries allow at most ten
     * levels.
     */
    private int marginSize[] = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21};
    /**
     * Source of indentation; generateTabs takes a prefix of it, so no requested indent may exceed
     * its length.
     */
    private String tabString = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
    /**
     * Paragraph id counter for the page being written; doAltEncoding sets it to 0 and createLinks
     * bumps it once per paragraph.
     */
    int linkNumber = 0;
    /**
     * Running count of verses written to the index so far, emitted as `o:` so each verse group
     * knows where it starts in the whole text.
     */
    private int offset = 0;
    /**
     * Builder reused by every createLinks call; it is cleared at the start of each call, so its
     * content is only valid until the next call.
     */
    StringBuilder lsb = new StringBuilder();

    String dataDirectory; // directory containing the subdirectories pages (populated by this program), 
    // texts, wordlists and textHeaders (for generating catalog entries).
    XML doc;
    /**
     * Resource source passed to each TransformMap, SubjectClassifications and TEICatalog built
     * from the fields.
     */
    ResourceInputStream ris;
    /**
     * Read from the pagination settings by updateFiles, default 10.
     */
    int _bufferSize;
    /**
     * Default string written after each paragraph; a `<paginate>` element under an encoding may
     * replace it for that page.
     */
    String _eol;
    String _nameTemplate;
    /**
     * Cache of finite-state machines shared by the encoder and decoder lookups, the transform maps
     * and the catalog classes, so each machine is built once per instance.
     */
    Hashtable<String, FSM[]> fsmh;
    /**
     * Per-page set of verse keys seen so far; createPage empties it, and checkForDuplicateVerse
     * fills it.
     */
    Hashtable<String, String> duplicateVerse = new Hashtable<String, String>();
    /**
     * When false, doAltEncoding skips writing the converted text and createPage reads a converted
     * file that must already exist.
     */
    boolean createAltEncodings = true;
    /**
     * In updateFiles this is matched against a text's `<fileName>`; the word-list methods match it
     * against `<name>`. It is also the base name of the index, JSP and text-header files.
     */
    String textName;
    int totalPages;
    /**
     * Set by updateFiles for the chosen text: true unless it has an `<unanalyzed>` child. When
     * false, createLinks wraps the whole verse in one link.
     */
    boolean analyzed = true;
    /**
     * Writer for `pages/_zip.sh`; it is open only while updateFiles runs, and createPage adds two
     * commands per encoding.
     */
    BufferedWriter fscript;
    String textHeadersDirectory;
    String JSPDirectory;

    /**
     * FileManagerV2 class constructor
     *
     * @param directoryName The root directory for web text and word list
     * generation<br/>
     * @param textDescriptionFile
     * <br/>
     * @param SLDirectory
     * @param ris
     * @param createAltEncodings
     * @param textName
     * @throws Exception
     */
    public FileManagerV2(String directoryName, String textDescriptionFile, String SLDirectory,
            ResourceInputStream ris, boolean createAltEncodings, String textName) throws Exception {
        // Later paths are built as "%stexts/..." with no separator, so the directory must end in
        // "/"; for example "/data" becomes "/data/".
        if (!directoryName.endsWith("/")) {
            directoryName = directoryName + "/";
        }
        this.dataDirectory = directoryName;
        this.doc = new XML(textDescriptionFile);
        this.ris = ris;
        this.createAltEncodings = createAltEncodings;
        this.textName = textName;
        fsmh = new Hashtable<String, FSM[]>();
        textHeadersDirectory = String.format("%stextHeaders/", dataDirectory);
        // SLDirectory is used as given, so it must already end with a separator for
        // `web/Catalogs/` to join onto it.
        JSPDirectory = String.format("%sweb/Catalogs/", SLDirectory);
    }

    /**
     * Returns a list of every text that has been configured.
     *
     * @return a list of all texts configured in the text description file.
     * @throws Exception
     */
    public ArrayList<String> getTextNames() throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        Node textNode, name;
        // Returns the names in document order. Each `<text>` needs a `<name>` child, because a
        // missing one gives a null node here.
        NodeList texts = doc.getNodeList("/texts/text");

        for (int i = 0; i < texts.getLength(); ++i) {
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "name");
            names.add(name.getTextContent());
        }

        return names;
    }

    /**
     * Creates HTML page files (with verse linkages) for the configured text,
     * one for each alternate encoding.
     *
     * For encodings other than the original one, the text file is first
     * converted to the target encoding when alternate encodings are to be
     * created.
     *
     * @throws Exception
     */
    public void updateFiles() throws Exception {

        // Opened first because every createPage call below appends its zip commands to this
        // writer.
        fscript = IOAssistance.openWriter(String.format("%spages/_zip.sh", dataDirectory));

        Node pagination = doc.getNode("/texts/pagination");
        // A missing `<bufferSize>` gives "10"; a value that is not an integer makes parseInt throw
        // before any text is processed.
        _bufferSize = Integer.parseInt(XML.getOptionalValue(pagination, "bufferSize", "10"));
        // With no `<eol>` the page separator is "<br/>"; the two-character text `\n` is turned
        // into a real newline by writeLine.
        _eol = XML.getOptionalValue(pagination, "eol", "<br/>");
        _nameTemplate = "%spages/%s.%s";

        Node textNode;
        String fileName = null;
        String name = null;
        String originalEncoding = "";
        String originalFilePath = null;
        Node versePattern;

        NodeList texts = doc.getNodeList("/texts/text");
        NodeList altEncodingsGlobal = doc.getNodeList("/texts/altEncodings/altEncoding");

        for (int i = 0; i < texts.getLength(); ++i) {
            // use the first text with the given matching name...
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "fileName").getTextContent();
            // The text is chosen by comparing textName with `<fileName>`. When textName is null,
            // nothing is built and only the empty script file is left.
            if (this.textName != null && name.equals(this.textName)) {
                // The index script and catalog entry are built before the pages. Errors in the
                // catalog step are caught inside generateTextHeader, so they do not stop the
                // pages.
                createGeometryScript(textNode);
                generateTextHeader();
                fileName = XML.getRelativeNode(textNode, "fileName").getTextContent();
                originalEncoding = XML.getRelativeNode(textNode, "originalEncoding/encoding").getTextContent();
                originalFilePath = String.format("%stexts/%s.%s", dataDirectory, fileName, originalEncoding);
                // XML.getRelativeNode returns null for a missing child, so the flag is true unless
                // `<unanalyzed>` is present.
                analyzed = (XML.getRelativeNode(textNode, "unanalyzed") == null);
                versePattern = XML.getRelativeNode(textNode, "versePattern");

                // Every global `<altEncoding>` is processed first, then the text's own. An
                // encoding listed in both is built twice, and the later build overwrites the
                // earlier one.
                for (int j = 0; j < altEncodingsGlobal.getLength(); ++j) {
                    Node altEncodingNode = altEncodingsGlobal.item(j);
                    doAltEncoding(versePattern, altEncodingNode, originalEncoding, originalFilePath, fileName);
                }

                NodeList altEncodings = XML.getRelativeNodeList(textNode, "altEncoding");

                for (int j = 0; j < altEncodings.getLength(); ++j) {
                    Node altEncodingNode = altEncodings.item(j);
                    doAltEncoding(versePattern, altEncodingNode, originalEncoding, originalFilePath, fileName);
                }
                // Only the first text whose file name matches is processed.
                break;
            }
        }

        fscript.close();
    }

    private void doAltEncoding(Node versePattern, Node altEncodingNode, String originalEncoding,
            String originalFilePath, String originalFileName) throws Exception {
        BufferedReader br;
        BufferedWriter bw;

        String targetEncoding = XML.getRelativeNode(altEncodingNode, "encoding").getTextContent();
        // The encoder for the target encoding is looked up once here and used both to write the
        // converted text and to write the page.
        RawEncoder encoder = FSM.getTargetEncoder(originalEncoding, targetEncoding, fsmh);
        // Restarting at 0 makes paragraph ids begin at 0 on every page.
        linkNumber = 0;

        // When the target matches the original encoding, no converted copy is made and createPage
        // reads the original file directly.
        if (!targetEncoding.equals(originalEncoding)) {
            // create a transform map to convert the original encoding
            // to the target encoding...
            String map = String.format("*:%s->%s", originalEncoding, targetEncoding);
            TransformMap tm = new TransformMap(map, ris, fsmh);
            RawDecoder decoder = FSM.getSourceDecoder(originalEncoding, targetEncoding, fsmh);

            String targetFilePath = String.format("%stexts/%s.%s", dataDirectory, originalFileName, targetEncoding);
            if (createAltEncodings) {
                System.out.format("Do %s\n", map);
                long start = System.currentTimeMillis();
                br = IOAssistance.openReader(originalFilePath, decoder);
                bw = IOAssistance.openWriter(targetFilePath, encoder);
                String line = null;
                int debug = 0;
                while ((line = br.readLine()) != null) {
                    // Each line is cleaned of repeated marks, then split by VerseInfo. Only the
                    // part after textOffset goes through the transform map, so the verse number
                    // prefix is kept as is; for example, with textOffset 7 the first seven
                    // characters are copied unchanged.
                    line = removeRedundantCharacters(line);
                    VerseInfo vi = new VerseInfo(line, versePattern);
                    if (!vi.isError) {
                        line = line.substring(0, vi.textOffset) + WebServices.transformString(line.substring(vi.textOffset), tm);
                    } else {
                        // A line that does not match the verse pattern is left out of the
                        // converted file.
                        line = null;
                    }
                    if (line != null) {
                        bw.write(line);
                        bw.write("\n");
                    }
                }
                br.close();
                bw.close();
                // The float division truncates to whole seconds, so a run of 1.9 s reports 1.
                long elapsedTimeSeconds = (long) ((System.currentTimeMillis() - start) / 1000f);
                System.out.format("Mapping done in %d seconds\n", elapsedTimeSeconds);
            }
        }

        // an optional <paginate> element may override the end-of-line string (<eol>)
        Node paginateNode = XML.getRelativeNode(altEncodingNode, "paginate");

        long start = System.currentTimeMillis();
        createPage(dataDirectory, originalFileName, versePattern, targetEncoding, paginateNode, encoder);
        long elapsedTimeSeconds = (long) ((System.currentTimeMillis() - start) / 1000f);
        System.out.format("Page %s.%s created in %d seconds\n", this.textName, targetEncoding, elapsedTimeSeconds);
    }

    private void createPage(String dataDirectory, String fileName, Node versePattern, 
            String targetEncoding, Node paginateNode, RawEncoder encoder) throws Exception {
        int debug = 0;
        // The duplicate-verse set is emptied so verse keys from an earlier page do not carry over.
        duplicateVerse.clear();
        try {
            String eol = _eol;
            String nameTemplate = _nameTemplate;
            // An optional `<eol>` inside `<paginate>` replaces the pagination-wide default for
            // this page only.
            if (paginateNode != null) {
                eol = XML.getOptionalValue(paginateNode, "eol", _eol);
            }
            String sourceFilePath = String.format("%stexts/%s.%s", dataDirectory, fileName, targetEncoding);
            // A plain RawDecoder is used when there is an encoder; when the encoder is null,
            // IOAssistance is given a null decoder.
            BufferedReader br = IOAssistance.openReader(sourceFilePath, ((encoder != null) ? new RawDecoder() : null));

            BufferedWriter bw = null;
            String line = null;

            int verseID = 1;

            String lineBuffer = "";
            VerseInfo prevvi = null;
            VerseInfo vi;
            VerseInfo buffervi = null;
            String pageFilePath;

            // For file "gita" and encoding "deva" the page goes to `<data>/pages/gita.deva`.
            pageFilePath = String.format(nameTemplate, dataDirectory, fileName, targetEncoding);
            bw = IOAssistance.openWriter(pageFilePath, encoder);

            int length = 0;
            int numVerses = 0;
            // Lines are grouped into paragraphs. A line with three sections is its own paragraph.
            // Other lines are buffered, and a line whose VerseInfo compares greater than the
            // previous one starts a new buffer; the rest are continuation lines of the current
            // verse.
            while (true) {
                ++debug;
                line = br.readLine();
                if (line == null) {
                    // At end of input the last buffered verse still has to be written, or it would
                    // be lost.
                    if (lineBuffer.length() > 0) {
                        length += writeLine(bw, eol, lineBuffer, verseID, buffervi);
                        ++verseID;
                        ++numVerses;
                    }
                    break;
                } else {
                    vi = new VerseInfo(line, versePattern);
                    // Lines that fail to parse are skipped without changing prevvi, so the next
                    // valid line is compared with the last valid one.
                    if (vi.isError) {
                        continue;
                    }
                    // A three-section line first writes any pending buffer, so paragraphs stay in
                    // input order, and then is written alone.
                    if (vi.sections.length == 3) {
                        if (lineBuffer.length() > 0) {
                            length += writeLine(bw, eol, lineBuffer, verseID, buffervi);
                            ++verseID;
                            ++numVerses;
                            lineBuffer = "";
                            buffervi = null;
                        }
                        length += writeLine(bw, eol, vi.prefix(line), verseID, vi);
                        ++verseID;
                        ++numVerses;
                    } else {
                        // A negative compare result means this line starts a new verse. The
                        // pending buffer is written, and the new buffer takes this line and its
                        // VerseInfo.
                        if (prevvi != null && prevvi.compare(vi) < 0) {
                            if (lineBuffer.length() > 0) {
                                length += writeLine(bw, eol, lineBuffer, verseID, buffervi);
                                ++verseID;
                                ++numVerses;
                            }
                            lineBuffer = vi.prefix(line);
                            buffervi = vi;
                        } else {
                            // buffervi keeps the VerseInfo of the first line of the buffered
                            // verse; createLinks uses its textOffset for the whole joined text.
                            if (buffervi == null) {
                                buffervi = vi;
                            }
                            if (lineBuffer.length() != 0) {
                                // Continuation lines are joined with "<br/>" so they render on
                                // separate lines inside one paragraph.
                                lineBuffer += "<br/>";
                            }
                            lineBuffer += vi.prefix(line);
                        }
                    }
                    prevvi = vi;
                }
            }
            bw.close();
            br.close();

            // Each encoding adds a `zip` and an `mv` command naming `<textName>.<encoding>.zip` to
            // the script.
            fscript.write(String.format("zip stuff %s.%s\n", this.textName, targetEncoding));
            fscript.write(String.format("mv stuff.zip %s.%s.zip\n", this.textName, targetEncoding));
        } catch (Exception ex) {
            ++debug;
            throw ex;
        }
    }

    private int writeLine(BufferedWriter bw, String eol, String line, int verseID, VerseInfo vi) throws Exception {
        // The length is measured before links are added, so it counts the raw text plus the
        // separator, not the HTML.
        int length = eol.length() + line.length();
        line = createLinks(verseID, vi, line);
        bw.write(line);
        // Compares against the two characters backslash and n as read from the XML, which are
        // written out as a real newline.
        if (eol.equals("\\n")) {
            bw.write("\n");
        } else {
            bw.write(eol);
        }
        return length;
    }

    /**
     * Returns true when a verse with the same toString key was already seen since the last clear;
     * otherwise it records the key and returns false.
     */
    private boolean checkForDuplicateVerse(VerseInfo vi) {
        int n = 0;
        if (duplicateVerse.containsKey(vi.toString())) {
            vi = null;
        } else {
            duplicateVerse.put(vi.toString(), "x");
        }
        return vi == null;
    }

    /**
     * Creates the JavaScript index file describing the verse hierarchy
     * (geometry) of a given text.
     *
     * @param textNode the <text> node to process.
     * @throws Exception
     */
    public void createGeometryScript(Node textNode) throws Exception {

        BufferedReader br = null;

        StringBuilder script = new StringBuilder();
        StringBuilder vid = new StringBuilder();

        String line;

        int lineno;

        // Used only to show level names given in SLP1 in roman script.
        TransformMap tm = new TransformMap("*:slp1->roman", ris, fsmh);
        Node versePattern = XML.getRelativeNode(textNode, "versePattern");

        String pattern = XML.getRelativeNode(versePattern, "regexp").getTextContent();
        Regex re = new Regex("", pattern);

        boolean newSection;
        Node level;
        String levelName;
        String[] delims;
        String delim;

        // now extract the name of each section in the text
        Node levels = XML.getRelativeNode(versePattern, "levels");
        // An `xml:lang` of "sa-Latn-x-slp1" on `<levels>` makes every level name transliterated;
        // the same attribute on a single `<level>` affects only that one.
        boolean slp1Levels = false;
        boolean slp1Level;
        Node lang = levels.getAttributes().getNamedItem("xml:lang");
        if (lang != null) {
            slp1Levels = lang.getNodeValue().equals("sa-Latn-x-slp1");
        }
        NodeList sections = XML.getRelativeNodeList(levels, "level");
        int numSections = sections.getLength();
        String[] values = new String[numSections];

        script.append("<script type='text/javascript'>\n");
        script.append("var baseOffset = 0;\n");
        script.append(String.format("var numLevels = %d;\n", numSections));

        // Create javascript statements that will be used at runtime to control
        // the indexing panel based on the verse hierarchy.
        script.append("var levelNames = [");
        delim = "";
        delims = new String[numSections];
        for (int i = 0; i < numSections; ++i) {
            level = sections.item(i);
            slp1Level = false;
            levelName = level.getTextContent();
            lang = level.getAttributes().getNamedItem("xml:lang");
            if (lang != null) {
                slp1Level = lang.getNodeValue().equals("sa-Latn-x-slp1");
            }
            if (slp1Levels || slp1Level) {
                levelName = WebServices.transformString(levelName, tm);
            }
            script.append(String.format("%s'%s'", delim, levelName));
            // delims[i] is the text put before the next object opened at level i. It starts as
            // bare indentation and becomes ",\n" plus indentation once the first sibling is
            // written.
            delims[i] = this.generateTabs(marginSize[i]);
            delim = ",";
        }
        script.append("];\n"); // this completes the levelNames statement

        // The outer array holds one root object with `v: 0` whose `s` list receives the top-level
        // sections; the closing lines after the loop end it.
        script.append("var $lists = [];\n"); // initialize index lists
        script.append("var bookGeometry =\n");
        script.append("[\n");
        script.append("\t{\n");
        script.append("\t\tv: 0,\n");
        script.append("\t\ts:\n");
        script.append("\t\t[\n");

        lineno = 2;

        // The index is always built from the SLP1 copy of the text, named after textName.
        String filename = String.format("%stexts/%s.slp1", this.dataDirectory, this.textName);
        br = IOAssistance.openReader(filename);

        while ((line = br.readLine()) != null) {
            if (line.startsWith("1.3.89")) {
                filename = "";
            }

            try {
                newSection = false;
                re.reset(line);
                if (re.find()) {
                    int gc = re.getGroupCount();
                    // The last capture group holds the verse text, so only the groups before it
                    // are treated as levels; a pattern with groups for book, chapter, verse and
                    // text gives gc 4 and last 3.
                    int last = gc - 1; // don't process text content
                    // Extra groups beyond the configured levels are ignored.
                    if (last > numSections) {
                        last = numSections;
                    }

                    for (int i = 1; i <= last; ++i) {
                        int j = i - 1;
                        String s = re.getGroup(i);
                        String v = values[j];
                        // A level counts as changed when its value differs from the one stored, or
                        // when nothing is stored yet. values is cleared below the changed level,
                        // so deeper levels always look new after a change.
                        if (v == null || !v.equals(s)) {
                            newSection = true;
                            // For any level but the innermost, the open objects of the old section
                            // at this depth are closed, and a new object with its `v` value is
                            // started.
                            if (i != last) {
                                closePreviousElements(script, v, i, numSections);
                                write(script, 0, String.format("%s{\n", delims[i]));

                                delims[i] = ",\n" + this.generateTabs(marginSize[i]);
                                write(script, marginSize[i] + 1, String.format("v: '%s',\n", s));
                            }
                            // Levels above the second-innermost get an explicit `s:` list here.
                            // The second-innermost level gets its verse list from
                            // closePreviousElements, which writes either a compact range or an
                            // explicit list.
                            if (i < last - 1) { // one less than last; text content is omitted
                                write(script, marginSize[i] + 1, "s:\n");
                                write(script, marginSize[i] + 1, "[\n");
                                delims[i + 1] = this.generateTabs(marginSize[i + 1]);
                            } else if (i == last) { // the text content (verse value)
                                if (s == null) {
                                    s = "1";
                                }
                                lastSectionValues.add(s);
                            }
                            // Deeper levels are forgotten so the next line starts fresh sections
                            // beneath the new value.
                            if (i != last) {
                                for (int k = i; k < numSections; ++k) {
                                    values[k] = null;
                                }
                            }
                            values[j] = s;
                        }
                    }
                    if (newSection) {
                        newSection = false;
                        delim = "";
                        for (String value : values) {
                            vid.append(String.format("%s%s", delim, value));
                            delim = ".";
                        }
                    }
                }
                ++lineno;
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
        br.close();
        // The empty string as the old value closes every open level, and its zero length adds a
        // newline after each closing brace.
        closePreviousElements(script, "", 1, numSections);
        script.append("\t\t]\n");
        script.append("\t}\n");
        script.append("];\n");
        script.append("</script>\n\n");
        // The finished script goes to `pages/<textName>.index`.
        BufferedWriter bw = IOAssistance.openWriter(String.format("%spages/%s.index", this.dataDirectory, this.textName));
        bw.write(script.toString());
        bw.close();
    }

    /**
     * Ends the sections open at depth i and below. First it writes the collected verse values of
     * the innermost group, then closing brackets from the deepest level up to level i. A null old
     * value means nothing was open, so nothing is written.
     */
    void closePreviousElements(StringBuilder script, String v, int i, int numSections) throws Exception {
        if (v != null) {
            String delim;
            boolean sequential = true;

            int last = -1;
            // The values count as sequential only if each is an integer one greater than the one
            // before: "1","2","3" pass; "1","2","4" or "3a" fail. With one level or fewer they are
            // always written out in full.
            if (numSections > 1) {
                for (String lv : this.lastSectionValues) {
                    intcheck.reset(lv);
                    if (intcheck.find()) {
                        int n = Integer.parseInt(lv);
                        if (last == -1) {
                            last = n;
                        } else {
                            if (n == last + 1) {
                                last = n;
                            } else {
                                sequential = false;
                            }
                        }
                    } else {
                        sequential = false;
                    }
                    if (!sequential) {
                        break;
                    }
                }
            } else {
                sequential = false;
            }

            // Non-sequential values are written as an explicit list of `{v:'x'}` objects, preceded
            // by `o:<offset>, s:[` when there are several levels.
            if (!sequential) {
                if (numSections > 1) {
                    write(script, marginSize[numSections - 1] + 1, String.format("o:%d, s:\n", this.offset));
                    write(script, marginSize[numSections - 1] + 1, "[\n");
                }
                delim = this.generateTabs(marginSize[numSections]);
                for (String lv : this.lastSectionValues) {
                    write(script, 0, String.format("%s{", delim));
                    delim = ",\n" + this.generateTabs(marginSize[numSections]);
                    write(script, 0, String.format("v:'%s'", lv));
                    write(script, 0, "}");
                }
                write(script, 0, "\n");
            } else {
                // With no values collected, numSections is set to 0 so the closing loop below
                // writes nothing.
                if (numSections == 0 || this.lastSectionValues.size() == 0) {
                    numSections = 0;
                } else {
                    if (numSections > 1) {
                        // A sequential run is written compactly, for example with offset 40 and
                        // verses 1 to 12 as `o:40, f:1, n:12`, with no list, so no "]" is needed
                        // for it.
                        write(script, marginSize[numSections - 1] + 1, String.format("o:%d, f:%s, n:%d\n",
                                this.offset, this.lastSectionValues.get(0), this.lastSectionValues.size()));
                    } else {
                        write(script, marginSize[numSections - 1] + 1, String.format("{o:%d, f:%s, n:%d}\n",
                                this.offset, this.lastSectionValues.get(0), this.lastSectionValues.size()));
                    }
                }
            }

            // The running offset advances by the number of verses just written, and the list is
            // emptied for the next group.
            this.offset += this.lastSectionValues.size();
            lastSectionValues.clear();
            // Closes from the deepest level up to level i. The innermost list bracket is skipped
            // only for the compact form, which opened no list.
            for (int k = numSections - 1; k >= i; --k) {
                if (!sequential || k != numSections - 1) {
                    write(script, marginSize[k] + 1, "]\n");
                }
                write(script, marginSize[k], "}");
                // Only the final close at end of input, which passes an empty old value, puts a
                // newline after each brace.
                if (v.length() == 0) {
                    write(script, 0, "\n");
                }
            }
        }
    }

    void write(StringBuilder sb, int indent, String s) throws Exception {
        sb.append(generateTabs(indent));
        sb.append(s);
    }

    /**
     * Returns the first n tab characters; n must lie between 0 and the length of tabString.
     */
    String generateTabs(int n) {
        return this.tabString.substring(0, n);
    }

    /**
     * Wraps one verse in a paragraph whose id is linkNumber. Since linkNumber starts at 0 and
     * verseID at 1 on each page, and both advance once per written verse, the id is always verseID
     * minus 1.
     */
    private String createLinks(int verseID, VerseInfo vi, String line) throws Exception {
        String[] words;
        // A verse whose parse failed is written as the single word "error".
        if (vi.isError) {
            return "error";
        }

        char ch;

        lsb.setLength(0);

        lsb.append(String.format("<p id='%d'>", linkNumber++));
        int textOffset = vi.textOffset;

        // The verse number part is everything up to but not including the character just before
        // textOffset, so textOffset must be at least 1.
        String span = String.format("<span>%s</span><br/>", line.substring(0, textOffset - 1));
        lsb.append(span);

        line = vi.fixup(line.substring(textOffset));
        if (analyzed) {
            // Words are split on runs of whitespace, after VerseInfo.fixup has run on the text
            // part.
            words = line.split("[\\s]+");
            for (String w : words) {
                if (w.contains("-") || w.contains("=")) {
                    int len = w.length();
                    int start = 0;
                    // Compound words are split at each "-" or "=". Each part is linked, and the
                    // separator plus a space follows it: "rAma-putra" gives `<a>rAma</a> -
                    // <a>putra</a> `.
                    for (int i = 0; i < len; ++i) {
                        ch = w.charAt(i);
                        if (ch == '-' || ch == '=') {
                            _createLinks(w.substring(start, i), lsb);
                            lsb.append(ch);
                            lsb.append(" "); // the separator is followed by a space
                            start = i + 1;
                        }
                    }
                    _createLinks(w.substring(start), lsb);
                } else {
                    _createLinks(w, lsb);
                }
            }
        } else {
            // Unanalyzed texts get one link covering the whole verse, with class L.
            lsb.append(String.format("<a class='L'>%s</a>", line));
        }
        lsb.append("</p>");
        return lsb.toString();
    }

    /**
     * Appends one word as a link followed by a space. A trailing ";" is dropped and a line break
     * added, so "gacCati;" gives `<a>gacCati</a> <br/>`; a trailing "." is dropped with no break.
     */
    private void _createLinks(String w, StringBuilder lsb) throws Exception {
        int len = w.length();
        boolean sc = false;
        if (w.endsWith(";")) {
            w = w.substring(0, len - 1);
            sc = true;
        } else if (w.endsWith(".")) {
            w = w.substring(0, len - 1);
        }

        lsb.append(String.format("<a>%s</a>", w));
        lsb.append(' ');
        if (sc) {
            lsb.append("<br/>");
        }
    }

    /**
     * Collapses each run of the characters 0xDA, 0xD9 and 0xCF to a single
     * character; such characters at the end of the line are removed.
     *
     * @param line
     * @return the cleaned line
     */
    public String removeRedundantCharacters(String line) {
        // Null is returned as is, so callers reading past end of file get null back.
        if (line == null) {
            return line;
        }
        final char satlongudatta = (char) 0xda;
        final char satlongsvarita = (char) 0xd9;
        final char satmacron = (char) 0xcf;

        StringBuilder sb = new StringBuilder();
        char ch;
        for (int i = 0; i < line.length(); ++i) {
            ch = line.charAt(i);

            // A character is dropped when the next one is the same mark, so each run keeps only
            // its last character, as in "aXXXb" giving "aXb". At the end of the line any marks are
            // dropped, so "aXX" gives "a".
            if (skip(line, i, ch, satlongudatta)) {
                continue;
            }
            if (skip(line, i, ch, satlongsvarita)) {
                continue;
            }
            if (skip(line, i, ch, satmacron)) {
                continue;
            }

            sb.append(ch);

        }
        return sb.toString();
    }

    /**
     * Decides whether the character at i is dropped: at the last index whenever it equals ch,
     * elsewhere only when it and the next character both equal ch.
     */
    private boolean skip(String s, int i, char current, char ch) {
        if (i == s.length() - 1) {
            return current == ch;
        }
        return (current == ch) && (s.charAt(i + 1) == ch);
    }

    /**
     *
     * @param encoding the source encoding ("roman", "slp1", etc.)
     * @return The word list
     * @throws Exception
     */
    public ArrayList<WordInfo> createWordList(String... encoding) throws Exception {

        ArrayList<WordInfo> a = new ArrayList<>();
        Node textNode;

        String name;
        NodeList texts = doc.getNodeList("/texts/text");

        String line;
        String[] words;
        Regex re;
        String fileName;
        String originalEncoding;
        String originalFilePath;
        Node versePattern;
        BufferedReader br;

        for (int i = 0; i < texts.getLength(); ++i) {
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "name").getTextContent();
            // When textName is null every text is counted, and the counts of all texts are
            // collected into the one result list.
            if (this.textName == null || name.equals(this.textName)) {
                fileName = XML.getRelativeNode(textNode, "fileName").getTextContent();
                originalEncoding = "roman"; //default assumption
                originalFilePath = null;

                // Only the first encoding argument is used; with none the file is assumed to be in
                // roman.
                if (encoding.length != 0) {
                    originalEncoding = encoding[0];
                }
                originalFilePath = String.format("%stexts/%s.%s", this.dataDirectory, fileName, originalEncoding);

                versePattern = XML.getRelativeNode(textNode, "versePattern");

                Hashtable<String, Integer> h = new Hashtable<>();
                br = IOAssistance.openReader(originalFilePath);

                while ((line = br.readLine()) != null) {
                    VerseInfo vi = new VerseInfo(line, versePattern);
                    // Words are split on runs of commas, semicolons, "=", "*", periods, whitespace
                    // and ")", taken from the text part of each verse.
                    words = vi.text.split("[,;=*.\\s\\)]+");
                    for (String word : words) {
                        // Any token containing a digit is left out entirely, for example verse
                        // numbers.
                        re = new Regex(word, "(\\d)");
                        if (!re.find()) {
                            word = word.replace("(", "");
                            word = word.replace(")", "");
                            word = word.replace("[", "");
                            word = word.replace("]", "");
                            if (word.length() > 0) {
                                // Brackets and parentheses are removed before counting, so
                                // "(rAma)" and "rAma" share one count; tokens left empty are not
                                // counted.
                                if (!h.containsKey(word)) {
                                    h.put(word, 1);
                                } else {
                                    h.put(word, h.get(word) + 1);
                                }
                            }
                        }
                    }
                }
                Enumeration<String> en = h.keys();
                while (en.hasMoreElements()) {
                    String word = en.nextElement();
                    a.add(new WordInfo(word, h.get(word)));
                }
                // Both sorts use the static WordInfo.sortByWord switch, so it affects every
                // WordInfo comparison while set. Because Collections.sort is stable, the second
                // sort keeps the word order of the first sort among elements its comparator treats
                // as equal. The switch ends as false.
                WordInfo comp = new WordInfo();
                WordInfo.sortByWord = true;
                Collections.sort(a, comp);
                WordInfo.sortByWord = false;
                Collections.sort(a, comp);
            }
        }
        return a;
    }

    /**
     * Writes a specified word list to a file.
     *
     * @param wordList
     * @throws Exception
     */
    public void writeWordList(String wordList) throws Exception {
        BufferedWriter bw;
        Node textNode;
        String name;

        String filePath;
        NodeList texts = doc.getNodeList("/texts/text");

        for (int i = 0; i < texts.getLength(); ++i) {
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "name").getTextContent();
            // Only texts whose `<name>` equals textName are written, as UTF-8 to
            // `wordlists/<name>.html`; with a null textName nothing is written.
            if (name.equals(this.textName)) {
                filePath = String.format("%swordlists/%s.html", this.dataDirectory, name);
                bw = IOAssistance.openWriter(filePath, Charset.forName("UTF-8"));
                bw.write(wordList);
                bw.close();
            }
        }
    }

    /**
     * Retrieve a page of a computed word list from the word list directory.
     *
     * @param currentPage The page to return: 0: return the first page and
     * count the total number of pages; 1..totalPages: retrieve the specified
     * page
     * @param totalPages If currentPage is 0, ignored; otherwise, the starting
     * value of the page count that can be queried by invoking the method
     * getTotalPages().
     * @param wordsPerPage The number of words per page
     * @param extension
     * @return the current page.
     * @throws Exception
     */
    public String getWordList(int currentPage, int totalPages, int wordsPerPage, String extension) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br;
        String filePath;
        Node textNode;

        String name;

        boolean computeNumPages = false;

        // Page 0 means: return page 1 and count all pages, which requires reading the whole file.
        // Otherwise the given total is the starting value, and counting goes only as far as the
        // requested page.
        if (currentPage == 0) {
            currentPage = 1;
            computeNumPages = true;
            this.totalPages = 0;
        } else {
            this.totalPages = totalPages;
        }

        NodeList texts = doc.getNodeList("/texts/text");

        String line;
        int lineNumber;
        int firstLine;
        int lastLine;

        for (int i = 0; i < texts.getLength(); ++i) {
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "name").getTextContent();
            if (this.textName == null || name.equals(this.textName)) {
                filePath = String.format("%swordlists/%s.html", this.dataDirectory, name);
                br = IOAssistance.openReader(filePath);
                line = null;

                lineNumber = 0;

                // line numbers are counted from 1
                firstLine = (currentPage - 1) * wordsPerPage + 1;
                lastLine = firstLine + wordsPerPage - 1;

                while ((line = br.readLine()) != null) {
                    if (lineNumber % wordsPerPage == 0) {
                        ++this.totalPages;
                    }
                    ++lineNumber;
                    if (lineNumber >= firstLine && lineNumber <= lastLine) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    // When only fetching a page, reading stops at its last line, so getTotalPages
                    // then holds the given total plus the pages reached.
                    if (lineNumber == lastLine && !computeNumPages) {
                        break;
                    }
                }
                br.close();
                // Only the first matching text is read.
                break;
            }
        }
        return sb.toString();
    }

    /**
     *
     * @param word
     * @return A list of verses identified in the original Roman file that
     * contain the specified word.
     * @throws Exception
     */
    public String findVerses(String word) throws Exception {
        StringBuilder sb = new StringBuilder();

        Node textNode;

        String name;
        NodeList texts = doc.getNodeList("/texts/text");

        String filePath;
        String line;
        // `\b` anchors make the word match only as a whole word, not inside a longer one.
        Regex regex = new Regex("", String.format("\\b%s\\b", word));

        BufferedReader br;
        for (int i = 0; i < texts.getLength(); ++i) {
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "name").getTextContent();
            if (this.textName == null || name.equals(this.textName)) {
                // Searches the roman copy named after the text's `<name>`, not its `<fileName>`.
                filePath = String.format("%stexts/%s.roman", this.dataDirectory, name);
                br = IOAssistance.openReader(filePath);
                line = null;

                while ((line = br.readLine()) != null) {
                    regex.reset(line);
                    if (regex.find()) {
                        // Only the first match in each line is highlighted; the line is rebuilt
                        // around it, using the length of the given word.
                        int ofs = regex.getOffset(0);
                        sb.append(String.format("<p>%s<span style='color:red'>%s</span>%s</p>",
                                line.substring(0, ofs), word, line.substring(ofs + word.length())));
                    }
                }
                br.close();
                break;
            }
        }
        return sb.toString();

    }

    /**
     * Turns each `wordlists/<name>.html` list into three tab-separated files, `<name>.slp1`,
     * `<name>.roman` and `<name>.deva`, each line holding the frequency and the word in that
     * script. Every configured text is processed whatever textName is, and the source list is read
     * once per encoding.
     */
    public void transformWordLists(ResourceInputStream ris) throws Exception {
        BufferedReader br;
        BufferedWriter bw;
        Node textNode;
        String name;
        String line;
        String map;
        String result;
        String filePath;
        String outputPath;
        String frequency;
        String word;
        String[] encodings = {"slp1", "roman", "deva"};
        Regex re;
        // A cache kept separate from fsmh, shared by the transform maps built in this call.
        Hashtable<String, FSM[]> _fsmh = new Hashtable<>();

        NodeList texts = doc.getNodeList("/texts/text");

        for (int i = 0; i < texts.getLength(); ++i) {
            textNode = texts.item(i);
            name = XML.getRelativeNode(textNode, "name").getTextContent();
            filePath = String.format("%swordlists/%s.html", this.dataDirectory, name);
            for (String encoding : encodings) {
                map = String.format("*:roman->%s;", encoding);

                br = IOAssistance.openReader(filePath);
                outputPath = String.format("%swordlists/%s.%s", this.dataDirectory, name, encoding);
                bw = IOAssistance.openWriter(outputPath, Charset.forName("UTF-8"));

                line = null;

                while ((line = br.readLine()) != null) {
                    frequency = null;
                    word = null;

                    // each line holds a frequency followed by the word in an <a> element
                    re = new Regex(line, "^(\\d+)\\s+<a>([^\\\\]*)</a>");
                    // Every line must be a count, whitespace, and a word in an `<a>` element with
                    // no backslash; any other line stops the whole run with an exception.
                    if (!re.find()) {
                        throw new Exception(String.format("Unexpected pattern in %s: %s", filePath, line));
                    }
                    frequency = re.getGroup(1);
                    word = re.getGroup(2);
                    try {
                        result = word;
                        // Roman lines are copied unchanged. For other encodings a TransformMap is
                        // built for each line, and its machines are reused through _fsmh.
                        if (!encoding.equals("roman")) {
                            TransformMap tm = new TransformMap(map, ris, _fsmh);
                            result = WebServices.transformString(word, tm);
                        }

                        bw.write(String.format("%s\t%s\n", frequency, result));
                    } catch (Exception ex) {
                        String lastError = ex.getMessage();
                        throw new Exception(lastError);
                    }
                }
                bw.close();
                br.close();
            }
        }

    }

    /**
     * Builds a JavaScript array literal from the `<structure>` element of the text whose `<name>`
     * is textName. Each `<book>` becomes an object with an optional book number and a chapter
     * list, and each `<chapter>` gives its number and verse count. Commas go between elements but
     * not after the last.
     */
    public String createGeometryScriptOld() throws Exception {
        Node textNode = doc.getNode(String.format("/texts/text[name='%s']", this.textName));
        Node structure = XML.getRelativeNode(textNode, "structure");

        StringBuilder sb = new StringBuilder("\n[");
        NodeList books = XML.getRelativeNodeList(structure, "book");
        String eol = "";

        int numBooks = books.getLength();
        for (int i = 0; i < numBooks; ++i) {
            Node book = books.item(i);
            sb.append("{");
            Node bookNumber = book.getAttributes().getNamedItem("number");
            // The book number attribute is optional; without it the object starts directly with
            // `chapters:`.
            if (bookNumber != null) {
                sb.append(String.format("book: '%s',\n", bookNumber.getNodeValue()));
            }
            NodeList chapters = XML.getRelativeNodeList(book, "chapter");
            sb.append("chapters:\n[\n");
            int numChapters = chapters.getLength();
            for (int j = 0; j < chapters.getLength(); ++j) {
                Node chapter = chapters.item(j);
                sb.append("{\n");
                // Every chapter must have number and numVerses attributes, since a missing one
                // gives null here.
                String chapterNumber = chapter.getAttributes().getNamedItem("number").getNodeValue();
                String numVerses = chapter.getAttributes().getNamedItem("numVerses").getNodeValue();

                sb.append(String.format("chapter: %s,\n", chapterNumber));
                sb.append(String.format("numVerses: %s\n", numVerses));
                // The last chapter closes without a comma, so one chapter 1 with 20 verses gives
                // `{\nchapter: 1,\nnumVerses: 20\n}\n`.
                if (j == numChapters - 1) {
                    eol = "}\n";
                } else {
                    eol = "},\n";
                }
                sb.append(eol);
            }
            sb.append("]\n");
            if (i == numBooks - 1) {
                eol = "}\n";
            } else {
                eol = "},\n";
            }
            sb.append(eol);
        }
        sb.append("];");
        return sb.toString();
    }

    /**
     * Reads the subject classification table and the text's TEI header from textHeaders/, extracts
     * catalog info, and writes it to `<JSPDirectory>/<textName>.jsp`.
     */
    private void generateTextHeader() {
        try {
            File classFile = new File(String.format("%sIndicSubjectClassification.xml", this.textHeadersDirectory));
            SubjectClassifications sc = new SubjectClassifications(classFile, fsmh, ris);
            Hashtable<String, String> h = sc.getClassifications();

            String path = String.format("%stextHeaders/%s.xml", this.dataDirectory, this.textName);
            TEICatalog ctlg = new TEICatalog(path, h, fsmh, this.ris);
            String info = ctlg.extractInfo();
            BufferedWriter bw = IOAssistance.openWriter(String.format("%s%s.jsp", JSPDirectory, this.textName));
            bw.write(info);
            bw.close();
        } catch (Throwable ex) {
            System.out.format("In generateTextHeader: %s", ex.getMessage());
        }
    }
    
    /**
     * Holds the page count from the most recent getWordList call: the full count after a call for
     * page 0, otherwise the given starting value plus the pages read.
     */
    public int getTotalPages() {
        return this.totalPages;
    }
    
}
