/*
 * Transcodes a document by cutting it into segments that each carry their own TransformMap, then
 * joining the transformed pieces back together. findSegments finds the segments either between
 * literal start and end tags or from numbered regex groups. doEncodings then walks those segments
 * in order, transforming each one and also the gaps between them. For RTF and HTML output,
 * characters are re-escaped into that format. The Hashtable passed to both methods carries the
 * default rule: findSegmentsUsingTags stores it under "defaultTranscodingRule", and doEncodings
 * reads it back, so both calls must share the same table.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

/**
 * Implements Comparator so that segments can be sorted by their start offset.
 */
public class TranscodeFile implements Comparator
{
  private enum FileType { RTF, HTML, TEXT };
  
  /**
   * An empty regexName selects tag matching; any other name selects the rule whose regex has that
   * name.
   */
  public List<TextSegment> findSegments(Hashtable<String, Object> h, List<TranscodingRule> transcodingRules, String text, String regexName) throws Exception
  {
    if (regexName.length() == 0)
      return findSegmentsUsingTags(h, transcodingRules, text);
    else
      return findSegmentsUsingRegex(h, transcodingRules, text, regexName);
  }
  
  public List<TextSegment> findSegmentsUsingTags(Hashtable<String, Object> h, List<TranscodingRule> transcodingRules, String text)
  {
    List<TextSegment> segments = new ArrayList<TextSegment>();
    
    int len = transcodingRules.size();
    
    for (int i = 0; i < len; i++)
    {
      TranscodingRule tr = transcodingRules.get(i);
      String startTag = tr.startTag;
      // A start tag of "*" marks the default rule, which applies to text outside every segment. It
      // is stored in h rather than searched for, and if several rules use "*", the last one wins.
      if (startTag.equals("*"))
      {
        h.put("defaultTranscodingRule", tr);
        continue;
      }
      String endTag = tr.endTag;
      TransformMap tm = tr.tm;
      
      int startTagLength = startTag.length();
      int endTagLength = endTag.length();
      // Rules created with group numbers only still carry the "<?>" and "</?>" tags set by
      // TranscodingRule, so this mode searches the text for those literal strings.
      if (startTagLength == 0 || endTagLength == 0) //need both tags defined
        continue;
      
      int offset = 0;
      do
      {
        // The search resumes from the previous end tag's offset, so segments of one rule never
        // overlap. If a start tag has no matching end tag, the offset becomes -1 and the search
        // for this rule stops.
        offset = text.indexOf(startTag, offset);
        if (offset != -1)
        {
          int startOffset = offset;
          offset = text.indexOf(endTag, startOffset + startTagLength);
          if (offset != -1)
          {
            // Segment start is the offset of the start tag and end is the offset of the end tag,
            // so the inner text lies between start+startTagLength and end.
            TextSegment ts = 
              new TextSegment(startOffset, offset, tm, 
                              startTagLength, 
                              endTagLength, 
                              tr.newStartTag,
                              tr.newEndTag);
            segments.add(ts);
          }
        }
      } while (offset != -1);
    }
    // Segments from different rules were collected rule by rule, so they are sorted by start
    // before doEncodings walks them.
    Collections.sort(segments, this);
    return segments;
  }
  
  /**
   * Only the pattern of the first rule with this regexName is used. Every rule with the same name
   * then supplies the map for one capture group. The segments are left in match order and are not
   * sorted.
   */
  public List<TextSegment> findSegmentsUsingRegex(Hashtable<String, Object> h, List<TranscodingRule> trs, String text, String regexName) throws Exception
  {
    List<TextSegment> segments = new ArrayList<TextSegment>();
    String pattern = null;
    
    for (TranscodingRule tr:trs)
    {
      if (regexName.equals(tr.regexName))
      {
        pattern = tr.pattern;
        break;
      }
    }
    // If no rule has this regex name, an empty list is returned, so doEncodings processes the
    // whole text as a single gap.
    if (pattern == null)
      return segments;
    
    //set up regex matching task
    PerlRegex re = new PerlRegex(text, pattern);
    
    while (re.find())
    {
      int numGroups = re.getGroupCount();
      for (int i = 1; i <= numGroups; i++)
      {
        // Groups without a rule, or whose rule has no map, are left alone and fall into the
        // surrounding gap text.
        TranscodingRule tr = findTranscodingRule(trs, regexName, i);
        if (tr != null && tr.tm != null)
        {
          int startOffset = re.getOffset(i);
          // Tag lengths are 0 here, so the whole captured group is replaced. For example, a group
          // at offset 10 with the text "abc" gives a segment from 10 to 13.
          int endOffset = startOffset + re.getGroup(i).length();
          TextSegment ts = new TextSegment(startOffset, endOffset, tr.tm, 0, 0, tr.newStartTag, tr.newEndTag);
          segments.add(ts);
        }
      }
    }
    return segments;
  }
  
  /**
   * Builds the output by walking the sorted segments with offset, which marks the first character
   * of the input not yet copied. For "ab<x>cd</x>ef" with the tags "<x>" and "</x>", the segment
   * has start 2 and end 7. Gap "ab" uses the default rule, the inner text is substring(5,7), which
   * is "cd", the offset moves to 7+4=11, and "ef" is the trailing gap.
   */
  public String doEncodings(Hashtable<String, Object> h, String text, List<TextSegment> segments, String uploadedFilename, List<TranscodingRule> tr)
  {
    FileType ft = FileType.TEXT;
    boolean uc = false;
    
    // The output format comes from the file name extension, ignoring case; every other extension
    // is treated as plain text.
    if (uploadedFilename.toLowerCase().endsWith(".rtf"))
    {
      ft = FileType.RTF;
      uc = (text.contains("\\uc1")) ? true: false;
    }
    else if (uploadedFilename.toLowerCase().endsWith(".html"))
    {
      ft = FileType.HTML;
    }
 
    // This is null unless an earlier findSegmentsUsingTags call with the same table stored a "*"
    // rule.
    TranscodingRule dtr = (TranscodingRule) h.get("defaultTranscodingRule");
    
    StringBuilder in = new StringBuilder(text);
    StringBuilder out = new StringBuilder();
    int offset = 0;
    String s = null;
    String intext = null;
    
    try
    {
      for (TextSegment ts: segments)
      {
        // A segment inside one already written (tags of one rule nested in another's) is skipped.
        if (ts.start < offset)
          continue;
        // Text before the segment is handled by the default rule. With no default rule, or a
        // default rule without a map, the text is copied unchanged and fixup is not applied.
        if (offset < ts.start)
        {
          intext = in.substring(offset, ts.start);
          if (dtr != null)
          {
            if (ft == FileType.HTML && dtr.tm != null)
              intext = preprocessString(intext);
            if (dtr.tm == null)
              s = intext;
            else
            {
              s = WebServices.transformString(intext, dtr.tm);
              s = fixup(s, ft, uc);
            }
          }
          else
          {
             s = intext;
          }
          out.append(s);
        }
      
        String startTag = "";
        String endTag = "";
        
        // A segment without a map keeps its inner text untransformed and drops its tags, because
        // startTag and endTag stay empty.
        if (ts.tm != null)
        {
          // When the map removes tags, both tags are dropped. Otherwise the rule's replacement
          // tags are used if they are set, and the original tags are copied from the input if not.
          if (!ts.tm.getRemoveTags())
          {
            if (ts.newStartTag != null)
            {
              startTag = ts.newStartTag;
              endTag = ts.newEndTag;
            }
            else
            {
              startTag = in.substring(ts.start, ts.start + ts.startTagLength);
              endTag   = in.substring(ts.end, ts.end + ts.endTagLength);
            }
          }
          // HTML numeric references are decoded before transforming, so the map sees real
          // characters; fixup re-encodes the result afterwards.
          intext = in.substring(ts.start + ts.startTagLength, ts.end);
          if (ft == FileType.HTML)
            intext = preprocessString(intext);
          s = WebServices.transformString(intext, ts.tm);   
        }
        else
          s = in.substring(ts.start + ts.startTagLength, ts.end);
        
        out.append(startTag);
        out.append(fixup(s, ft, uc));
        out.append(endTag);
        // The next gap starts after the end tag. For regex segments the tag lengths are 0, so it
        // starts right after the group.
        offset = ts.end + ts.endTagLength;
      }
      // Trailing text after the last segment goes through the default rule as the gaps do.
      if (offset < text.length())
      {
        intext = in.substring(offset, text.length());
        if (dtr != null)
        {
          if (ft == FileType.HTML && dtr.tm != null)
            intext = preprocessString(intext);
          s = dtr.tm == null ? intext : fixup(WebServices.transformString(intext, dtr.tm), ft, uc);
        }
        else
          s = intext;
        out.append(s);
      }
    }
    catch (Exception ex)
    {
      // Any failure is printed, and whatever output was built so far is returned.
      System.out.println(ex.getMessage());
    }
    return out.toString();
  }
  
  /**
   * Replaces decimal (&#65;) and hex (&#x41;) numeric character references with the character they
   * encode. A reference whose number does not parse is copied unchanged, character by character,
   * and so is an '&#' with no closing ';'.
   */
  private String preprocessString(String s) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      boolean append = true;
      if (s.charAt(i) == '&' && i < len - 1 && s.charAt(i + 1) == '#')
      {
        int j;
        // Scans forward to the first ';', which ends the reference.
        for (j = i + 2; j < len && s.charAt(j) != ';'; j++);
        if (j < len && s.charAt(j) == ';')
        {
          char ch = 0;
          try
          {
            if (java.lang.Character.toLowerCase(s.charAt(i + 2)) == 'x')
              ch = (char) Integer.parseInt(s.substring(i + 3, j), 16);
            else
              ch = (char) Integer.parseInt(s.substring(i + 2, j), 10);
            // Moving i to the ';' makes the loop's i++ continue just after the reference.
            i = j;
            sb.append(ch);
            append = false;
          }
          catch (Exception ex)
          {
            //not a number so leave alone
          }
        }
      } 
      if (append)
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }
  
  /**
   * Returns the first rule whose regex name and group number both match, or null if none does.
   */
  private TranscodingRule findTranscodingRule(List<TranscodingRule> trs, 
                                              String regexName, int i)
  {
    for (TranscodingRule tr: trs)
    {
      if (tr.regexName != null &&
          tr.regexName.equals(regexName) &&
          tr.groupNumber == i)
        return tr;
    }
    return null;
  }
  
  /**
   * RTF output replaces each character above 127 with the escape built by
   * TextFormatter.charToSlashUDecimal, and HTML output goes through TextFormatter.charToEntity.
   * Plain text is returned unchanged.
   */
  private String fixup(String s, FileType ft, boolean uc)
  {
    if (ft == FileType.RTF)
    {
      StringBuilder sb = new StringBuilder();
      int len = s.length();
      for (int i = 0; i < len; i++)
      {
        char ch = s.charAt(i);
        if (ch > 127)
        {
          sb.append(TextFormatter.charToSlashUDecimal(ch));
          if (uc)
            sb.append("\\'3f"); //3f is ?
        }
        else
          sb.append(ch);
      }
      s = sb.toString();
    }
    else if (ft == FileType.HTML)
    {
      s = TextFormatter.charToEntity(s);
    }
    return s;
  }
  
  /**
   * Orders segments by ascending start offset; offsets are never negative, so the subtraction
   * cannot overflow.
   */
  public int compare(Object o1, Object o2)
  {
    return ((TextSegment) o1).start - ((TextSegment) o2).start;
  }
}
