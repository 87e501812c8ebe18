/*
 * One transcoding rule: either a start and end tag pair, or a capture group number inside a named
 * regex, plus the TransformMap to apply and optional replacement tags. The constructor checks
 * which attributes are set and only prints a message when the combination is invalid, so
 * construction always succeeds. setRegexp must be called before a group-number rule can be found
 * by regex name.
 */
package org.torneren;

import org.torneren.webservice.TransformMap;

public class TranscodingRule
{
  public String regexName;
  public String pattern;
  /**
   * A value of 0 means no group, and it is also the value left when the group number text fails to
   * parse.
   */
  public int groupNumber;
  public String startTag;
  public String endTag;
  public String newStartTag;
  public String newEndTag;
  public TransformMap tm;
  
  /**
   * A missing tag defaults to "<?>" or "</?>" so that the tag fields are never null, even for
   * regex rules.
   */
  public TranscodingRule(String startTag, String endTag, 
                         String newStartTag, String newEndTag, 
                         String gn, TransformMap tm)
  {
    if (startTag == null && endTag == null && gn == null)
      System.out.format("Either startTag and endTag must be defined of groupNumber must be defined\n");
    else if (gn != null && (startTag != null || endTag != null))
      System.out.println("Both tags and groupNumber cannot be defined. Choose one or the other\n");
    else if ((startTag == null && endTag != null) ||
             (startTag != null && endTag == null))
      System.out.println("Both start tag and end tag must be defined\n");
    
    if (startTag == null)
      this.startTag = "<?>";
    else
      this.startTag = startTag;
    
    if (endTag == null)
      this.endTag = "</?>";
    else
      this.endTag = endTag;
    
    // If gn does not parse, only the message is printed and groupNumber keeps its default of 0,
    // which no regex group number from 1 upward will match.
    if (gn != null)
    {
      try
      {
        this.groupNumber = Integer.parseInt(gn);
      }
      catch (Exception ex)
      {
        System.out.format("groupNumber attribute must be an integer: %s\n", ex.getMessage());
      }
    }
    else
      this.groupNumber = 0;
    
    this.newStartTag = newStartTag;
    this.newEndTag = newEndTag;
    this.tm = tm;
  }
  
  /**
   * The name is compared with the regexName given to findSegments; the pattern is read only from
   * the first rule carrying that name.
   */
  public void setRegexp(String name, String pattern)
  {
    this.regexName = name;
    this.pattern = pattern;
  }
}
