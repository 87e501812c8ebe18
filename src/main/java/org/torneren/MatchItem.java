/*
 * Describes one context probe built from an XML element or SAX attributes: a class collection
 * name, a cardinality option defaulting to "+", a direction, and existence and end-of-line flags.
 * resolveclassCollection must be called with a symbol table before matchRight or matchLeft can
 * find anything. Those methods look up substrings next to an index in the resolved collection,
 * trying the longest length first.
 */
package org.torneren;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class MatchItem
{
    public MatchItem() {}

    public MatchItem(XML doc) throws Exception {
        _classCollection = doc.getTextContent();
        option = doc.getOptionalAttribute("card","+");

        boolean forward = doc.getOptionalAttribute("dir","after").toLowerCase().equals("after");
        leftToRight =  forward;

        String x = doc.getOptionalAttribute("x",null);
        // exists is set to true before the fields are read, so x="eol" alone leaves it true; no x
        // attribute leaves it false.
        exists = x != null;
        if (exists) {
            parseXAttribute(x);
        }
    }

    public MatchItem(Attributes atts) {
        option = atts.getValue("card");
        if (option == null) option = "+";               // default

        // Defaults to left to right
        String value = atts.getValue("dir");
        // dir is case-insensitive; any value other than "after" reads right to left.
        if (value == null) leftToRight = true;
        else        leftToRight = value.toLowerCase().equals("after");

        value = atts.getValue("x");
        exists = value != null;
        if (exists) parseXAttribute(value);
    }

    // The "x" attribute is a '|' separated list of y, n and eol
    private void parseXAttribute(String existence) {
        // Lowercased fields are applied in order, so the last wins: "y|n" gives false; unknown
        // fields are ignored.
        String flds [] = existence.toLowerCase().split("\\|");
        for (String fld : flds) {
            if (fld.equals("y"))        exists = true;
            else if (fld.equals("n"))   exists = false;
            else if (fld.equals("eol")) eolOverride = true;
        }
    }

    /**
     * Returns the longest key that starts at idx, e.g. with {"k","kh"}, "khA" and 0 it gives "kh";
     * while maxEdgeLength is 0 the loop never runs and null comes back.
     */
    public String matchRight(String s,int idx) {
        for (int len = maxEdgeLength; len >= 1; --len) {
            if (idx + len <= s.length()) {
                String key = s.substring(idx,idx+len);
                if (classCollection.get(key) != null) {
                    return key;
                }
            }
        }
        return null;
    }
    /**
     * The mirror of matchRight: keys that end just before idx, e.g. "khA" and 2 gives "kh".
     */
    public String matchLeft(String s, int idx) {
        for (int len = maxEdgeLength; len >= 1; --len) {
            if (idx - len >= 0) {
                String key = s.substring(idx - len, idx);
                if (classCollection.get(key) != null) {
                    return key;
                }
            }
        }
        return null;
    }

    public void resolveclassCollection(SymbolTable symtab) throws Exception {
        // Does nothing when no collection name was set, as with the Attributes constructor.
        if (_classCollection != null) {
            classCollection = symtab.getClassCollection( _classCollection );
            maxEdgeLength = symtab.getMaxKeyLength(_classCollection);
        }

    }

    public String     option;
    public boolean    leftToRight;
    public boolean    exists;      // true if this probe must exist
    public boolean    eolOverride;
    public String     _classCollection; // name of the class collection
    public Hashtable<String,Boolean> classCollection; // resolved by resolveclassCollection
    public int maxEdgeLength = 0;
}
