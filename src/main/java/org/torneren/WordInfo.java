/*
 * Plain record of a word's file name, text count, frequencies and sandhi flag.
 */
package org.torneren;

public class WordInfo
{
  public String filename;
  public int numTexts;
  public int workingfrequency;
  public int totalfrequency;
  public int maxfrequency;
  public boolean sandhiRemoved = false;
  
}
