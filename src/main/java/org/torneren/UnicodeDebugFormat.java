/*
 * Produces readable debug listings of a string by replacing each character with its name from a
 * fixed table. The table covers the code points 0x900 to 0x97F. The static block fills the shared
 * table once, when the class loads. After that, formatString and getFormattedCharacters only read
 * from it. Each method walks the string one char at a time, looks the char up, and falls back to
 * the char itself when no name is found. formatString returns one numbered line per char, while
 * getFormattedCharacters returns a list holding the description of each char.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

public class UnicodeDebugFormat
{
  /**
   * The keys are Integer code points, so lookups must cast the char to int; looking up a Character
   * key would always return null.
   */
  private static Hashtable<Integer, String> h = new Hashtable<Integer, String>();
  
  /**
   * The table is filled once when the class is loaded and is never changed after that, so the
   * static methods only read it.
   */
  static
  {
    h.put(0x900, "SIGN INVERTED CANDRABINDU");
    h.put(0x901, "SIGN CANDRABINDU");
    h.put(0x902, "SIGN ANUSVARA");
    h.put(0x903, "SIGN VISARGA");
    h.put(0x904, "LETTER SHORT A");
    h.put(0x905, "LETTER A");
    h.put(0x906, "LETTER AA");
    h.put(0x907, "LETTER I");
    h.put(0x908, "LETTER II");
    h.put(0x909, "LETTER U");
    h.put(0x90A, "LETTER UU");
    h.put(0x90B, "LETTER VOCALIC R");
    h.put(0x90C, "LETTER VOCALIC L");
    h.put(0x90D, "LETTER CANDRA E");
    h.put(0x90E, "LETTER SHORT E");
    h.put(0x90F, "LETTER_E");
    h.put(0x910, "LETTER_AI");
    h.put(0x911, "LETTER CANDRA O");
    h.put(0x912, "LETTER SHORT O");
    h.put(0x913, "LETTER O");
    h.put(0x914, "LETTER AU");
    h.put(0x915, "LETTER KA");
    h.put(0x916, "LETTER KHA");
    h.put(0x917, "LETTER GA");
    h.put(0x918, "LETTER GHA");
    h.put(0x919, "LETTER NGA");
    h.put(0x91A, "LETTER CA");
    h.put(0x91B, "LETTER CHA");
    h.put(0x91C, "LETTER JA");
    h.put(0x91D, "LETTER JHA");
    h.put(0x91E, "LETTER NYA");
    h.put(0x91F, "LETTER TTA");
    h.put(0x920, "LETTER TTHA");
    h.put(0x921, "LETTER DDA"); //retroflex
    h.put(0x922, "LETTER DDHA"); //retroflex
    h.put(0x923, "LETTER NNA");
    h.put(0x924, "LETTER TA");
    h.put(0x925, "LETTER THA");
    h.put(0x926, "LETTER DA");
    h.put(0x927, "LETTER DHA");
    h.put(0x928, "LETTER NA");
    h.put(0x929, "LETTER NNNA");
    h.put(0x92A, "LETTER PA");
    h.put(0x92B, "LETTER PHA");
    h.put(0x92C, "LETTER BA");
    h.put(0x92D, "LETTER BHA");
    h.put(0x92E, "LETTER MA");
    h.put(0x92F, "LETTER YA");
    h.put(0x930, "LETTER RA");
    h.put(0x931, "LETTER RRA");
    h.put(0x932, "LETTER LA");
    h.put(0x933, "LETTER LLA");
    h.put(0x934, "LETTER LLLA");
    h.put(0x935, "LETTER VA");
    h.put(0x936, "LETTER SHA");
    h.put(0x937, "LETTER SSA");
    h.put(0x938, "LETTER SA");
    h.put(0x939, "LETTER HA");
    h.put(0x93A, "VOWEL SIGN OE");
    h.put(0x93B, "VOWEL SIGN OOE");
    h.put(0x93C, "SIGN NUKTA");
    h.put(0x93D, "SIGN AVAGRAHA");
    h.put(0x93E, "VOWEL SIGN AA");
    h.put(0x93F, "VOWEL SIGN I");
    h.put(0x940, "VOWEL SIGN II");
    h.put(0x941, "VOWEL SIGN U");
    h.put(0x942, "VOWEL SIGN UU");
    h.put(0x943, "VOWEL SIGN VOCALIC R");
    h.put(0x944, "VOWEL SIGN VOCALIC RR");
    h.put(0x945, "VOWEL SIGN CANDRA E");
    h.put(0x946, "VOWEL SIGN SHORT E");
    h.put(0x947, "VOWEL SIGN E");
    h.put(0x948, "VOWEL SIGN AI");
    h.put(0x949, "VOWEL SIGN CANDRA O");
    h.put(0x94A, "VOWEL SIGN SHORT O");
    h.put(0x94B, "VOWEL SIGN O");
    h.put(0x94C, "VOWEL SIGN AU");
    h.put(0x94D, "SIGN VIRAMA");
    h.put(0x94E, "VOWEL SIGN PRISHTHAMATRA E");
    h.put(0x94F, "VOWEL SIGN AW");
    h.put(0x950, "OM");
    h.put(0x951, "STRESS SIGN UDATTA");
    h.put(0x952, "STRESS SIGN ANUDATTA");
    h.put(0x953, "GRAVE ACCENT");
    h.put(0x954, "ACUTE ACCENT");
    h.put(0x955, "VOWEL SIGN CANDRA LONG E");
    h.put(0x956, "VOWEL SIGN UE");
    h.put(0x957, "VOWEL SIGN UUE");
    h.put(0x958, "LETTER QA");
    h.put(0x959, "LETTER KHHA");
    h.put(0x95A, "LETTER GHHA");
    h.put(0x95B, "LETTER ZA");
    h.put(0x95C, "LETTER DDDHA");
    h.put(0x95D, "LETTER RHA");
    h.put(0x95E, "LETTER FA");
    h.put(0x95F, "LETTER YYA");
    h.put(0x960, "LETTER VOCALIC RR");
    h.put(0x961, "LETTER VOCALIC LL");
    h.put(0x962, "VOWEL SIGN VOCALIC L");
    h.put(0x963, "VOWEL SIGN VOCALIC LL");
    h.put(0x964, "DANDA");
    h.put(0x965, "DOUBLE DANDA");
    h.put(0x966, "DIGIT ZERO");
    h.put(0x967, "DIGIT ONE");
    h.put(0x968, "DIGIT TWO");
    h.put(0x969, "DIGIT THREE");
    h.put(0x96A, "DIGIT FOUR");
    h.put(0x96B, "DIGIT FIVE");
    h.put(0x96C, "DIGIT SIX");
    h.put(0x96D, "DIGIT SEVEN");
    h.put(0x96E, "DIGIT EIGHT");
    h.put(0x96F, "DIGIT NINE");
    h.put(0x970, "ABBREVIATION SIGN");
    h.put(0x971, "SIGN HIGH SPACING DOT");
    h.put(0x972, "LETTER CANDRA A");
    h.put(0x973, "LETTER OE");
    h.put(0x974, "LETTER OOE");
    h.put(0x975, "LETTER AW");
    h.put(0x976, "LETTER UE");
    h.put(0x977, "LETTER UUE");
    h.put(0x978, "NOT USED");
    h.put(0x979, "LETTER ZHA");
    h.put(0x97A, "LETTER HEAVY YA");
    h.put(0x97B, "LETTER GGA");
    h.put(0x97C, "LETTER JJA");
    h.put(0x97D, "LETTER GLOTTAL STOP");
    h.put(0x97E, "LETTER DDDA");
    h.put(0x97F, "LETTER BBA");
  }
  
  public static String formatString(String s)
  {
    StringBuilder sb = new StringBuilder();
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      char ch = s.charAt(i);
      // The (int) cast makes the key an Integer, which matches how the table was filled.
      String desc = h.get((int) ch);
      // Characters outside the table, including ASCII, stand for themselves.
      if (desc == null)
        desc = String.valueOf(ch);
      sb.append(String.format("%d. %s\n", i, desc));
    }
    return sb.toString();
  }
  
  /**
   * Same lookup as formatString, but it returns a list with one description per char and no index
   * numbers. An empty string gives an empty list.
   */
  public static ArrayList<String> getFormattedCharacters(String s)
  {
    ArrayList<String> chars = new ArrayList<String>();
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      char ch = s.charAt(i);
      String desc = h.get((int) ch);
      if (desc == null)
        desc = String.valueOf(ch);
      chars.add(desc);
    }
    return chars;
  }
}
