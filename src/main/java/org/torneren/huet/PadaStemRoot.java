/*
 * Ties a word, one stem and an optional root to their morph ids, and renders the triple as an HTML
 * row. The row is built by filling a template that is read from the template directory once and
 * then cached. Static counters are shared by all instances: tagID advances by one for each morph
 * id rendered, and clear() resets both counters. sort orders entries by the word's offset.
 */
package org.torneren.huet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.torneren.IOAssistance;

/** 
 * class PadaStemRoot encapsulates the triple:  pada, stem, root and their morphids
 */

public class PadaStemRoot
 {
    public Pada pada;
    public Stem stem;
    public Root root;
    public ArrayList<String> morphids = new ArrayList<String>();
    public boolean isDuplicate;
    public boolean ambaMatched;
    public boolean isHidden;
    public String padastemrootID; // e.g., tr17 after buildRow
    public int id;
    public String key; // pada+stem+lexid+root followed by the offset
    public String shortkey; // pada+stem+lexid+root
    public static String targetEncoding;

    /**
     * Shared by every instance; tagID keeps counting across rows, so checkbox ids stay unique
     * until clear() is called.
     */
    public static int row = 1, tagID = 1;

    public static void clear()
    {
        tagID = 1;
        row = 1;
    }

    /**
     * Sorts the list in place by ascending word offset.
     */
    public static void sort (ArrayList<PadaStemRoot> padastems)
    {
        Collections.sort(padastems,new PadaStemRootComparator());
    }
    private static String wordTemplate = null;
    private static String morphidPair = "<input type='checkbox' id='tag%d'/><span> %s</span><br/>";
    /**
     * Maps a stem colour class to the label shown in the lexid column when there is no root.
     */
    private static Hashtable<String,String> colorMap = new Hashtable<String,String>();
    public  String getKey()
    {
        if (this.key == null)
        {
            // Built only once, so later field changes do not alter it; e.g. pada devaH, stem deva,
            // root lexid 1 and root div, offset 3 gives devaH+deva+1+div3, or devaH+deva+?3 with
            // no root.
            this.key = String.format("%s+%s+%s%d",this.pada.pada,this.stem.stem,this.root == null ? "?" : this.root.lexid + "+" + this.root.root,this.pada.offset);
            // Same text without the offset; it is set only here, alongside key.
            this.shortkey = String.format("%s+%s+%s",this.pada.pada,this.stem.stem,this.root == null ? "?" : this.root.lexid + "+" + this.root.root);
        }
        return this.key;
    }
    static
    {
        colorMap.put("Yellow_back"     ,"iic");
        colorMap.put("Green_back"      ,"&nbsp;");
        colorMap.put("Sky_back"        ,"noun");
        colorMap.put("Light_blue_back" ,"pron");
        colorMap.put("Carmin_back"     ,"root");
        colorMap.put("Mauve_back"      ,"&nbsp;");
        colorMap.put("Orange_back"     ,"cvi");
        colorMap.put("Red_back"        ,"root");
        colorMap.put("Lavender_back"   ,"noun");
        colorMap.put("Cyan_back"       ,"ifc");
        colorMap.put("Grey_back"       ,"&nbsp;");
        colorMap.put("Pink_back"       ,"&nbsp;");

    }
    public PadaStemRoot()
    {
        this.isHidden = false;
    }
    public PadaStemRoot (Pada word,Stem stem,Root root)
    {
        this.pada = word;
        this.stem = stem;
        this.root = root;
        this.isHidden = false;
    }
    /**
     * The new entry shares the same Pada but gets its own copies of stem, root and morph id list;
     * isDuplicate, ambaMatched and padastemrootID are not copied.
     */
    public PadaStemRoot(PadaStemRoot padastem)
    {
        this.key = padastem.key;
        this.shortkey = padastem.shortkey;
        this.id      =  padastem.id;
        this.pada = padastem.pada;
        this.stem = new Stem(padastem.stem);
        if (padastem.root != null)
        this.root = new Root(padastem.root);
        for (String morphid : padastem.morphids)
            this.morphids.add(morphid);
        this.isHidden = false;
    }

    /**
     * Adds only the morph ids not already present and keeps their order; a null argument changes
     * nothing.
     */
    public void merge(PadaStemRoot padaStem)
    {
        if (padaStem == null)
            return;
        for (String morphid : padaStem.morphids)
            if (!this.morphids.contains(morphid))
                this.morphids.add(morphid);
    }
    private void buildRow(StringBuilder sbRows,Root root,String rowLabel)
    {
        if (wordTemplate == null)
        {
            // Loaded on the first call only; a read failure is rethrown as a RuntimeException that
            // carries just the message.
            try
            {
                wordTemplate = IOAssistance.readEntireFile(String.format("%s/%s",Utils.templateDirectory,"wordTemplate.html"));
            }
            catch(Exception ex){throw new RuntimeException(ex.getMessage());}
        }
        StringBuilder sbMorphids = new StringBuilder();
        String lexid = "";
        String rootValue = "";
        String rootLink = "";

        for (String morphid : this.morphids)
        {
            // Each morph id takes the next tagID, e.g. three ids starting at tag 5 use tag5, tag6
            // and tag7.
            sbMorphids.append(String.format(morphidPair,tagID++,morphid));
        }
        if (root != null)
        {
            lexid = root.lexid;
            rootValue = root.root;
            rootLink = root.rootLink;
        }
        else
        {
            // With no root, the stem colour picks the label, and an unmapped colour gives an empty
            // string.
            lexid = colorMap.get(this.stem.color);
            if (lexid == null)
                lexid = "";
        }
        this.padastemrootID = Integer.toString(this.id);
        String _pada = null;
        String _stem = null;
        String _root = null;
        if (!targetEncoding.equals("roman"))
        {
            _pada = Utils.convertWithPassThrough(Utils.convertToRoman(this.pada.pada),"roman",targetEncoding);
            _stem = Utils.convertWithPassThrough(Utils.convertToRoman(this.stem.stem),"roman",targetEncoding);
            if (rootValue.length() > 0)
                _root = Utils.convertWithPassThrough(Utils.convertToRoman(rootValue),"roman",targetEncoding);
            else
                _root = rootValue;

        }
        else
        {
            _pada = this.pada.pada;
            _stem = this.stem.stem;
            _root = rootValue;
        }
        String linkTemplate = "<a target='dict' class='Black' href='http://localhost%s'>%s</a>";
        String link = null;
        // The stem is wrapped in a dictionary anchor only when a stem link exists, otherwise it is
        // shown as plain text.
        if (this.stem.stemLink != null)
        {
            link = String.format(linkTemplate,this.stem.stemLink,_stem);
        }
        else
        {
            link = _stem;
        }

        // The template takes, in order: id, sandhi, id, visibility, label, stem link, checkboxes,
        // colour, lexid, root link and root. With ambaMatched and isDuplicate set, row 4 and pada
        // rAmaH, the label is !*4 rAmaH.
        sbRows.append(String.format(wordTemplate,
                    this.padastemrootID,this.pada.sandhi,this.padastemrootID,(this.isHidden ? "hidden" : "visible"),
                    String.format("%s%s%s %s",this.ambaMatched ? "!" : "",this.isDuplicate ? "*" : "",row,_pada),
                    link,sbMorphids.toString(),this.stem.color,lexid,rootLink,_root));

        this.padastemrootID = "tr" + this.padastemrootID;

    }
    /**
     * Each call advances tagID, so calling it twice gives different checkbox ids.
     */
    public String toString()
    {
        StringBuilder sbRows = new StringBuilder();
        String rowLabel = null;
        if (this.pada.pada.length() == 0)
            rowLabel = "";
        else
            rowLabel = String.format("%d.",row);
        buildRow(sbRows,this.root,rowLabel);
        return sbRows.toString();
    }

    public static String formatForDebugging(ArrayList<PadaStemRoot> padastems)
    {
        StringBuilder sb = new StringBuilder();
        for (PadaStemRoot ps : padastems)
            sb.append(PadaStemRoot.formatForDebugging(ps));
        return sb.toString();
    }
     /**
      * Gives roman pada[offset]/stem, plus :<lexid,root> when the root has a non-empty lexid; e.g.
      * devaH[3]/deva:<1,div> followed by a newline.
      */
     public static String formatForDebugging(PadaStemRoot ps)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s[%d]/%s",
                                Utils.convertToRoman(ps.pada.pada),
                                ps.pada.offset,
                                Utils.convertToRoman(ps.stem.stem)));
            if (ps.root != null && ps.root.lexid.length() > 0)
                sb.append(String.format(":<%s,%s>",ps.root.lexid,ps.root.root));
            sb.append("\n");
        return sb.toString();
     }
}
