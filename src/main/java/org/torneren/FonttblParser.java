/*
 * Parses an RTF font table group, copying it to the output while recording each font's number and
 * lowercased name in the static fonts table, which all instances share and which each parse
 * clears. canHandle checks that the group at pos opens with \fonttbl; parse then walks each entry,
 * passing its control words and nested groups through. After the table it replaces default font
 * numbers stored at each parse-state level with font names. When RTF2.convertToUnicode is set, it
 * also writes an extra font entry under the first free number and records a prefix that selects
 * that font. handleToken later turns the f, af, deff and adeff control words in body text into
 * font names in the parse state.
 */
package org.torneren;

import java.util.Hashtable;

// Collects the names of all the fonts in the font table
//
public class FonttblParser extends Parser {
    /**
     * Keyed by the font number as text (the value of \f, e.g. "3"); being static, it is shared by
     * every parser and by handleToken, and each parse refills it.
     */
    public static Hashtable<String,FontInfo> fonts;
    /**
     * A presence set: each listed name maps to true, so a lookup only needs a non-null result.
     */
    public static Hashtable<String,Boolean> themeFont = new Hashtable<String,Boolean>();
    static {
        themeFont.put("flomajor", true);
        themeFont.put("fhimajor", true);
        themeFont.put("fdbmajor", true);
        themeFont.put("fbimajor", true);

        themeFont.put("flominor", true);
        themeFont.put("fhiminor", true);
        themeFont.put("fdbminor", true);
        themeFont.put("fbiminor", true);

        // Created once; parse clears this table rather than replacing it, so every holder of the
        // reference sees the new contents.
        fonts = new Hashtable<String,FontInfo>();
    }


    // This defines the unicode font entry we'll be inserting.  "%d" is replaced by
    // the font number.  It can be replaced through setUnicodeFontTemplate.
    String unicodeFontTemplate = "{\\f%d\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204}Arial Unicode MS;}";

    /**
     * The template goes to String.format with one int argument, so it may hold at most one int
     * conversion such as %d, and any literal percent sign must be written as %%.
     */
    public void setUnicodeFontTemplate(String unicodeFontTemplate) {
        this.unicodeFontTemplate = unicodeFontTemplate;
    }


    /**
     * With a writer, the cached character at pos must already be '{', otherwise this throws
     * instead of returning false; it is true only when the token after the brace is \fonttbl, e.g.
     * "{\fonttbl" is true and "{\info" is false.
     */
    public boolean canHandle(Cacher writer, RTF2 rtf,int pos) throws Exception {
        if (writer != null) {
            if (writer.cachedRead(pos) != '{')
               throw new Exception("FonttblParser expecting a '{'");
        }

        pos = rtf.skipEOLs(pos);
        Token t = rtf.nextToken(pos+1);
        if (t.controlWord == null) return false;
        return t.controlWord.equals("fonttbl");
    }


    /**
     * Returns the position just past the closing '}' of the font table.
     */
    public int parse(Cacher writer, RTF2 rtf, int pos, ParseState parseState) throws Exception {
        String data = rtf.getRTF();

        pos = startup(rtf,pos,"FonttblParser");

        Token t = rtf.nextToken(pos);
        if (!t.controlWord.equals("fonttbl")) {
            // return the new pos to start from here.
            //
            return pos;
        }

        // Fonts from any earlier table are dropped here, before this table's entries go in.
        fonts.clear();

        t.dump(writer);

        // A ';' directly after \fonttbl is read as its own token and echoed.
        if (rtf.getRTF().charAt(t.end) == ';') {
            t = rtf.nextToken(t.end);
            t.dump(writer);
        }

        pos = t.end;

        char c;
        String fontname,fontNumber = null;
        boolean done;
        boolean grouping = false; // is this line groupped in a {}?

        // Each pass handles one entry, with or without braces, e.g. {\f0\froman\fcharset0 Times
        // New Roman;}.
        do
        {
            pos = rtf.writeEOLs(pos);
            grouping = data.charAt(pos) == '{';
            if (grouping) {
                rtf.write('{');
                ++pos;
            }
            // Copies control words and nested groups until the first token without a control word,
            // which holds the font name; the last \f value seen becomes the number.
            do
            {
                c = data.charAt(pos);
                if (c == '{') {
                    pos = dumpGroup(writer, data, pos);
                    done = false;
                }
                else {
                    t = rtf.nextToken(pos);
                    done = t.controlWord == null;
                    if (!done) {
                        if (t.controlWord.equals("f")) {
                            fontNumber = t.value;
                        }
                        t.dump(writer);
                        pos = t.end;
                    }
                }
            } while (!done);

            if (t.value == null) {
                throw new Exception("Why is fontname null?");
            }

            // Only the stored copy is trimmed and lowercased, e.g. " Times New Roman;" becomes
            // "times new roman".
            fontname = t.value.trim().toLowerCase();

            if (fontname.endsWith(";")) {   // drop a trailing ';' from the font name
                fontname = fontname.substring(0, fontname.length()-1);
            }

            if (fontNumber == null) {
                throw new Exception("Why is font number null in FonttblParser?");
            }

            // A repeated font number overwrites the earlier entry.
            fonts.put(fontNumber,new FontInfo(fontNumber,fontname,false));

            t.dump(writer);
            pos = t.end;

            pos = rtf.writeEOLs(pos);
            // An optional group after the name is copied through unchanged.
            if (data.charAt(pos) == '{') {
                pos = dumpGroup(writer,data,pos);
            }
            pos = rtf.writeEOLs(pos);

            if (data.charAt(pos) == ';') {
                ++pos;
                rtf.write(";");
            }

            // A braced entry's closing brace is taken to be at pos, written as '}' and skipped.
            if (grouping) {
                rtf.write('}');
                ++pos;
            }
            // Reset so that an entry lacking \f throws rather than reusing the previous number.
            fontNumber = null;
            pos = rtf.writeEOLs(pos);
        }
        while (data.charAt(pos) != '}');

        int handle = parseState.getCurrentHandle();
        FontInfo fi;
        // Visits every level from the current handle down to 0, so a \deff value stored as a
        // number before this table existed becomes a font name.
        for (int i = handle; i >= 0; --i) {
            String dfn = parseState.get("_defaultFont",i);
            if (dfn != null) {
                fi = fonts.get(dfn);
                if (fi != null) {  // replace the default font number by its font name
                    parseState.update("_defaultFont",fi.fontName,i); // substitute
                }
            }
        }


        if (RTF2.convertToUnicode) {
            // Tries 1 to 998; with fonts 0, 1 and 2 it picks 3, writes the template formatted with
            // 3 and stores "\loch\f3 \hich\f3 " at every level; if all are taken, nothing is
            // added.
            for (int i=1; i < 999; ++i) {
                if (fonts.get(Integer.toString(i)) == null) {
                    // the first unused font number gets the unicode font entry
                    String entry = String.format(unicodeFontTemplate,i);
                    rtf.write(entry);

                    // Record the prefix selecting the unicode font at every level
                    //
                    handle = parseState.getCurrentHandle();
                    for (int j=handle; j >= 0; --j) {
                        parseState.update("_unicodeFontPrefix",String.format("\\loch\\f%d \\hich\\f%d ",i,i),j);
                    }
                    break;
                }
            }
        }

        // Written after the extra entry, so that entry lands inside the table; this echoes the
        // table's closing '}'.
        rtf.write(data.charAt(pos++));

        return pos;
    }

    /**
     * Scans from the '{' at pos to the first '}' after it, copies that span when a writer is
     * given, and returns the index just past the '}'; pos advances even with no writer.
     */
    private int dumpGroup(Cacher writer,String data,int pos) throws Exception {
        // Track this
        //
        int start = pos;

        // Look for closing curley
        //
        while (data.charAt(pos) != '}') {
            ++pos;
        }
        ++pos;

        if (writer != null) {
            writer.cachedWrite(data.substring(start,pos));
        }

        return pos;
    }

    // Handles the font related control words -- for the case of the "f" control word
    // we will munge it into something we can use
    //
    public void handleToken(Token t,ParseState parseState,StringBuffer accumulateBuffer) throws Exception {
        if (t.controlWord == null) throw new Exception("No control word");

        String s = t.controlWord;

        // suppress the dn control word
        //
        if (s.equals("dn")) {
            // Both value and actual become "0", and nothing is recorded in the parse state.
            t.value = "0";
            t.actual = "0";
            return;
        }

        boolean regularFont = s.equals("f");
        boolean associatedFont = s.equals("af");
        boolean defaultFont = s.equals("deff") || s.equals("adeff");
        FontInfo fi = null;

        // Valueless tokens are logged with RTF2.debug and otherwise ignored.
        if (t.value == null) {
            System.out.format("%d: t.value is null in FonttblParser.handleToken\n", RTF2.debug);
            return;
        }

        parseState.addControlWord("_f_",t.value);  // save the current font so that the text that follows can
                                                   // reference it.

        fi = fonts.get(t.value);
        // \f and \af must name a font from the table, or this throws; the font is marked used and
        // its name is stored under "_font" or "_afont".
        if (regularFont || associatedFont) {
            if (fi == null) {
                throw new Exception(String.format("font number %s not found",t.value));
            }

            fi.used = true;
            String key = null;

            if (regularFont) key = "_font";
            else             key = "_afont";

            if (fi.fontName.equals("times")) {
                fi.fontName = "times";
            }

            parseState.addControlWord(key,fi.fontName);
        } else if (defaultFont) {
            // Saves a default font...
            if (fi != null) {
                parseState.addControlWord("_defaultFont",fi.fontName);
            } else {
                // Before \fonttbl is parsed no entry exists, so the raw number is kept; parse's
                // level walk later swaps it for the name.
                parseState.addControlWord("_defaultFont",t.value);
            }
        }
    }

    /**
     * Passes a null accumulateBuffer.
     */
    public void handleToken(Token t,ParseState parseState) throws Exception {
        handleToken(t,parseState,null);
    }



}
