/*
 * One piece of a tokenised text, which can be written back out to a Cacher. A token is either a
 * control word or plain text, and it keeps the whitespace that was stripped after it. Its start
 * and end fields record where the token came from.
 */
package org.torneren;

public class Token
{
  public String controlWord;	//null if word is plain word
  public String value;		//null if field delimiter, numeric value if code
  public String actual;		//null if field delimiter, text if not code
  public String whiteSpaceRemoved;
  public String nonStandard;
  public int start;
  public int end;
  
  public Token(String controlword, String value, String actual, int start, int end, String whiteSpaceRemoved, String nonStandard)
  {
    this.controlWord = controlword;
    this.value = value;
    this.actual = actual;
    this.start = start;
    this.end = end;
    this.whiteSpaceRemoved = whiteSpaceRemoved;
    this.nonStandard = nonStandard;
  }
  
  /**
   * Writes the pieces in a fixed order: any nonStandard prefix, then a backslash and the control
   * word, then the actual text, then the removed whitespace. The nonStandard prefix is written
   * only when there is a control word, and a null cacher writes nothing.
   */
  public void dump(Cacher cacher) throws Exception
  {
    if (cacher != null)
    {
      if (this.controlWord != null)
      {
        if (this.nonStandard != null)
          cacher.cachedWrite(this.nonStandard);
        cacher.cachedWrite("\\");
        cacher.cachedWrite(this.controlWord);
      }
      if (this.actual != null)  
        cacher.cachedWrite(this.actual);
      if (this.whiteSpaceRemoved != null)
        cacher.cachedWrite(this.whiteSpaceRemoved);
    }
  }
}
