/*
 * Applies grammar rules to one DerivationState: each rule reads state.phone and the
 * state.attributes list and appends AttributeDetails records that carry a klass, a value, an
 * authority string and a span (offset, length) into the phone. Rules find their targets in one of
 * two ways. Some run a static Regex over the phone (testPhone, testAndSet and the tone and marker
 * loops). Others query earlier records with findAttributes, whose results are list indices whose
 * spans the addAttribute overloads then copy. Some rules also rewrite the phone, and
 * removeAttribute and modifyPhone shift the remaining spans through adjustAttributes. The static
 * init and initializeSounds fix the order the rules run in, because later rules look for records
 * that earlier ones made.
 */
package org.torneren.panini;

import java.util.ArrayList;

import org.torneren.Regex;

public class PaniniRules {
  /**
   * The patterns are static and shared by every instance. Each rule resets a pattern on the
   * current phone before it searches, so no match position carries over between calls. The p2
   * classes feed upadeSa_p2 and the p3 classes feed upadeSa_p3. None of them has a group, so
   * testPhone records one single-character span per match.
   */
  static Regex upadeSa_p2a = new Regex("", "[kKgGNhZaAeoEO]");
  static Regex upadeSa_p2b = new Regex("", "[cCjJYySiIeE]");
  static Regex upadeSa_p2c = new Regex("", "[wWqQRrzfF]");
  static Regex upadeSa_p2d = new Regex("", "[tTdDnlsxX]");
  static Regex upadeSa_p2e = new Regex("", "[pPbBmvVuUoO]");
  static Regex upadeSa_p3a = new Regex("", "[SzshZVSzshZV]");
  static Regex upadeSa_p3b = new Regex("", "[kKgGNcCjJYwWqQRtTdDnpPbBm]");
  static Regex upadeSa_p3c = new Regex("", "[yrlv]");
  static Regex upadeSa_p3d = new Regex("", "[@(ac)gGNjJYqQRdDnbBmyrlvh]");
  static Regex upadeSa_p3e = new Regex("", "[kKcCwWtTpPSzs]");
  static Regex upadeSa_p3f = new Regex("", "[kgcjwqtdpb]");
  static Regex upadeSa_p3g = new Regex("", "[KGCJWQTDPB]");

  static Regex regA11001 = new Regex("", "(?:A|[EO])");
  static Regex regA11002 = new Regex("", "(?:a|[eo])");
  /**
   * Anchored at the start of the phone. Group 1 is one vowel-class character and group 2 is an
   * optional "3" plus an optional tone mark, and a "~" must follow. Group 2 may be empty, so for
   * "a~" group 1 is "a" and group 2 is "".
   */
  static Regex regA11008a = new Regex("", "^([aiufxeoEOylv])(3?[/\\\\^]?)~");
  /**
   * Matches only when the whole phone is one character from the class, so A11008's second loop
   * never fires on a longer phone.
   */
  static Regex regA11008b = new Regex("", "^([NYRnm])$");
  /**
   * Each pattern captures the vowel in group 1 because testAndSet records the span of group 1. In
   * the third pattern this keeps the trailing "3" out of the recorded span.
   */
  static Regex regA12027a = new Regex("", "([aiufx])");
  static Regex regA12027b = new Regex("", "([AIUFXeoEO])");
  static Regex regA12027c = new Regex("", "([aiufxeoEO])3");
  /**
   * Group 1 is the vowel, group 2 is an optional "3", and then comes the mark: "/" here, a single
   * backslash in regA12030 (written as four backslashes in Java source) and "^" in regA12031.
   */
  static Regex regA12029 = new Regex("", "([aiufxeoEO])(3?)/");
  static Regex regA12030 = new Regex("", "([aiufxeoEO])(3?)\\\\");
  static Regex regA12031 = new Regex("", "([aiufxeoEO])(3?)\\^");
  /**
   * The whole phone must equal one of the four strings. A14099 uses this only when no single tiN
   * attribute exists.
   */
  static Regex regA14099 = new Regex("", "^(?:Satf|SAnac|kvasu|kAnac)$");
  static Regex regA14100 = new Regex("", "^(?:SAnac|kAnac)$");
  static Regex regA14101a = new Regex("", "^(?:tip|tas|Ji)$");
  static Regex regA14101b = new Regex("", "^(?:sip|Tas|Ta)$");
  static Regex regA14101c = new Regex("", "^(?:mip|vas|mas)$");
  static Regex regA14101d = new Regex("", "^(?:ta|AtAm|Ja)$");
  static Regex regA14101e = new Regex("", "^(?:TAs|ATAm|Dvam)$");
  static Regex regA14101f = new Regex("", "^(?:iw|vahi|mahiN)$");
  static Regex regA14102a = new Regex("", "^(?:tip|sip|mip|ta|TAs|iw)$");
  static Regex regA14102b = new Regex("", "^(?:tas|Tas|vas|AtAm|ATAm|vahi)$");
  static Regex regA14102c = new Regex("", "^(?:Ji|Ta|mas|Ja|Dvam|mahiN)$");
  static Regex regA14103a = new Regex("", "^(?:su|am|wA|Ne|Nasi|Nas|Ni)$");
  static Regex regA14103b = new Regex("", "^(?:O|Ow|ByAm|ByAm|ByAm|os|os)$");
  static Regex regA14103c = new Regex("", "^(?:jas|Sas|Bis|Byas|Byas|Am|sup)$");
  static Regex regA14104pa = new Regex("", "^(?:su|O|jas)$");
  static Regex regA14104pb = new Regex("", "^(?:am|Ow|Sas)$");
  static Regex regA14104pc = new Regex("", "^(?:wA|ByAm|Bis)$");
  static Regex regA14104pd = new Regex("", "^(?:Ne|ByAm|Byas)$");
  static Regex regA14104pe = new Regex("", "^(?:Nasi|ByAm|Byas)$");
  static Regex regA14104pf = new Regex("", "^(?:Nas|os|Am)$");
  static Regex regA14104pg = new Regex("", "^(?:Ni|os|sup)$");

  /**
   * The derivation under work. Rules read and change its phone and attributes in place, so
   * setState must be called before any rule runs.
   */
  public DerivationState state;
  
  /**
   * Order matters. Tone marks and nasal markers are stripped from the phone before the upadeSa
   * attribute is made, so its span uses the cleaned phone. The it-rules run after that and rely on
   * it. The upadeSa span length is that of the cleaned state.phone.
   */
  public static void init(PaniniRules pr, String klass, String value, String phone) {
    // A13001 runs before the marks are stripped. When exactly one gaRa BUvAdi record exists, it
    // adds a DAtu saYjYA over that record's span, with an slp property holding the phone as it is
    // at this point.
    pr.A13001();
    pr.A11008();
    pr.A12029();
    pr.A12030();
    pr.A12031();    
    
     // This uses the merging overload. If a record with this klass, value, offset 0 and the
     // cleaned phone's length already exists, the upadeSa property is appended to it and its index
     // is returned. Otherwise a new record is appended. removeAttribute never takes entries out of
     // the list, so att still names the same record after A13009.
     int att = pr.addAttribute(klass, value, "upadeSa", pr.state.phone, 0, pr.state.phone.length(), "init()");
    
      // The it-rules only add saYjYA it records. A13009 must come last because it is the step that
      // cuts the marked spans out of the phone.
      pr.A13002();
      pr.A13003();
      pr.A13004();
      pr.A13005();
      pr.A13006();
      pr.A13007();
      pr.A13008();
      pr.A13009();
              
    // "bare" holds the phone after A13009 has removed the marked text. A13002 to A13008 test for a
    // "bare" property on the host kind and skip that branch when one exists, so later runs of
    // those rules leave an already-processed host alone.
    pr.state.attributes.get(att).properties.add(new PropertyInfo("bare", pr.state.phone));
  }

  /**
   * The phone-pattern rules run first, while offsets still refer to the text as given. Then the
   * nasal and tone markers are stripped. upadeSa_p2 and upadeSa_p3 must precede A11009 and A11010,
   * since those two combine the sTAna and AByantaraprayatna records that p2 and p3 create.
   */
  public static void initializeSounds(PaniniRules pr) {
    pr.A11001();
    pr.A11002();
    pr.A11008();
    pr.A12027();
    pr.A12029();
    pr.A12030();
    pr.A12031();
    pr.upadeSa_p2();
    pr.upadeSa_p3();
    pr.A11009();
    pr.A11010();
    // This record is added after every strip, so its length is that of the final phone.
    pr.state.attributes.add(new AttributeDetails("Sabda", DerivationState.fixup(pr.state.phone), 0, pr.state.phone.length(), "upadeSa_p2"));
  }  

  /**
   * state is the only per-derivation field, so one instance can serve several states in turn.
   */
  public void setState(DerivationState state) {
    this.state = state;
  }

  public void SS_p1() {

  }

  public void upadeSa_p1() {

  }

  /**
   * Each pattern tags every matching character with one sTAna value, and a character in several
   * classes gets several records. For example, "e" matches both p2a and p2b, and "o" matches both
   * p2a and p2e. A11010 looks for exactly this overlap. The null checks matter only when a pattern
   * has more than one group, because testPhone returns an empty list when nothing matches.
   */
  public void upadeSa_p2() {
    ArrayList<MatchRange> matches = testPhone(upadeSa_p2a, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
          addAttribute("sTAna", "kaRWya", mr, "upadeSa_p2");
      }
    }
    matches = testPhone(upadeSa_p2b, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
          
        addAttribute("sTAna", "tAlavya", mr, "upadeSa_p2");
      }
    }
    matches = testPhone(upadeSa_p2c, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("sTAna", "mUrDanya", mr, "upadeSa_p2");
      }
    }
    matches = testPhone(upadeSa_p2d, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("sTAna", "dantya", mr, "upadeSa_p2");
      }
    }
    matches = testPhone(upadeSa_p2e, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("sTAna", "ozWya", mr, "upadeSa_p2");
      }
    }
  }

  /**
   * Three independent dimensions are tagged here, so one character can get up to three records.
   * For "k", p3b gives spfzwa, p3e gives aGoza and p3f gives alpaprARa.
   */
  public void upadeSa_p3() {
    ArrayList<MatchRange> matches = testPhone(upadeSa_p3a, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("AByantaraprayatna", "vivfta", mr, "upadeSa_p3");
      }
    }
    matches = testPhone(upadeSa_p3b, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("AByantaraprayatna", "spfzwa", mr, "upadeSa_p3");
      }
    }
    matches = testPhone(upadeSa_p3c, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("AByantaraprayatna", "Izatspfzwa", mr, "upadeSa_p3");
      }
    }
    matches = testPhone(upadeSa_p3d, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("Goza", "Gozavat", mr, "upadeSa_p3");
      }
    }
    matches = testPhone(upadeSa_p3e, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("Goza", "aGoza", mr, "upadeSa_p3");
      }
    }
    matches = testPhone(upadeSa_p3f, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("prARa", "alpaprARa", mr, "upadeSa_p3");
      }
    }
    matches = testPhone(upadeSa_p3g, false);
    if (matches != null) {
      for (MatchRange mr : matches) {
        addAttribute("prARa", "mahAprARa", mr, "upadeSa_p3");
      }
    }
  }

  public void upadeSa_p4() {

  }

  public void DAtus_p1() {

  }

  /**
   * Each match is one character, and the phone is not changed, so offsets refer to the phone as
   * given. For "bAla" one vfdDi record is added at offset 1 with length 1.
   */
  public void A11001() {
    regA11001.reset(state.phone);
    while (regA11001.find()) {
      int offset = regA11001.getOffset(0);
      int length = regA11001.getGroup(0).length();
      state.attributes.add(new AttributeDetails("bala", "vfdDi", offset, length, "1.1.1"));
    }
  }
  /**
   * Same scan as A11001 for the short-vowel class: "bAla" gives a guRa record at offset 3 with
   * length 1.
   */
  public void A11002() {
    regA11002.reset(state.phone);
    while (regA11002.find()) {
      int offset = regA11002.getOffset(0);
      int length = regA11002.getGroup(0).length();
      state.attributes.add(new AttributeDetails("bala", "guRa", offset, length, "1.1.2"));
    }
  }

  /**
   * Each pass re-resets the pattern on the changed phone. The replacement group1+group2 is shorter
   * than the match, which includes "~", so the phone shrinks on every pass and the loop ends.
   */
  public void A11008() {
    while (true) {
      regA11008a.reset(state.phone);
      if (regA11008a.find()) {
        AttributeDetails ad = new AttributeDetails("AnunAsikya", "anunAsika", 0, 0, "1.1.8");
        // The record is appended before modifyPhone so that adjustAttributes sees it together with
        // the older records.
        state.attributes.add(ad);
        ad.setOffset(regA11008a.getOffset(1));
        ad.setLength(regA11008a.getGroup(1).length());
        // With phone "a~" the record covers offset 0 with length 1. adjustAttributes(0, 2, 1)
        // leaves it unchanged because it ends at the start of the changed area and is shorter than
        // that area. The phone becomes "a", and the next pass finds no "~".
        modifyPhone(ad, regA11008a.getGroup(1) + regA11008a.getGroup(2));
      } else
        break;
    }
    while (true) {
      regA11008b.reset(state.phone);
      if (regA11008b.find()) {
        AttributeDetails ad = new AttributeDetails("AnunAsikya", "anunAsika", 0, 0, "1.1.8");
        state.attributes.add(ad);
        ad.setOffset(regA11008b.getOffset(1));
        // The marker character is dropped entirely: for "n" the record keeps offset 0 with length
        // 0, adjustAttributes skips zero-length spans, and the phone becomes "".
        ad.setLength(0);
        modifyPhone(ad, "");
      } else {
        break;
      }
    }
  }

  /**
   * Tries all fifteen pairs of five sTAna values and three AByantaraprayatna values. A pair
   * succeeds only when exactly one record of that sTAna value exists and exactly one record of
   * that AByantaraprayatna value lies inside its span. For phone "k", kaRWya and spfzwa both sit
   * at offset 0, so kaRWya.spfzwa is added there. For "kak", kaRWya matches three times,
   * findAttributes returns null, and nothing is added.
   */
  public void A11009() {
    A11009a("kaRWya", "spfzwa", "kaRWya.spfzwa");
    A11009a("kaRWya", "Izatspfzwa", "kaRWya.Izatspfzwa");
    A11009a("kaRWya", "vivfta", "kaRWya.vivfta");
    A11009a("tAlavya", "spfzwa", "tAlavya.spfzwa");
    A11009a("tAlavya", "Izatspfzwa", "tAlavya.Izatspfzwa");
    A11009a("tAlavya", "vivfta", "tAlavya.vivfta");
    A11009a("mUrDanya", "spfzwa", "mUrDanya.spfzwa");
    A11009a("mUrDanya", "Izatspfzwa", "mUrDanya.Izatspfzwa");
    A11009a("mUrDanya", "vivfta", "mUrDanya.vivfta");
    A11009a("dantya", "spfzwa", "dantya.spfzwa");
    A11009a("dantya", "Izatspfzwa", "dantya.Izatspfzwa");
    A11009a("dantya", "vivfta", "dantya.vivfta");
    A11009a("ozWya", "spfzwa", "ozWya.spfzwa");
    A11009a("ozWya", "Izatspfzwa", "ozWya.Izatspfzwa");
    A11009a("ozWya", "vivfta", "ozWya.vivfta");
  }

  /**
   * Returns true only after adding a varRa record that copies the span of the single sTAna record.
   */
  private boolean A11009a(String sTAna, String AByantaraprayatna, String varRa) {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("sTAna", sTAna);
    ArrayList<Integer> attIndices_sTAna = findAttributes(asc, false);
    if (attIndices_sTAna == null)
      return false;
    asc = new AttributeSearchCriteria("AByantaraprayatna", AByantaraprayatna);
    asc.attAvayavinIndex= attIndices_sTAna.get(0);
    ArrayList<Integer> attIndices_AByantaraprayatna = findAttributes(asc, false); 
    if (attIndices_AByantaraprayatna == null) {
      return false;
    }
    addAttribute("varRa", varRa, attIndices_sTAna.get(0), "1.1.9");
    return true;
  }

   public void A11010() {
    
    if(state.phone.equals("k"))
     { state.phone = "k";}
         
        
    // The kaRWya record must be unique and its text must hold a vowel-class character, and a
    // unique vivfta record must lie inside it. The exclusion checks pass when findAttributes
    // returns null. That happens both when no tAlavya or ozWya record lies inside and when more
    // than one does.
    AttributeSearchCriteria asc = new AttributeSearchCriteria("sTAna", "kaRWya");
    asc.phone = "[aiufxeoEO]";
    ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      int idx = attIndices_uddeSya.get(0);
      asc = new AttributeSearchCriteria("AByantaraprayatna", "vivfta");
      asc.attAvayavinIndex = idx;
      asc.phone = "[aiufxeoEO]";
      attIndices_uddeSya = findAttributes(asc, false);
      if (attIndices_uddeSya != null) {
        asc = new AttributeSearchCriteria("sTAna", "tAlavya");
        asc.attAvayavinIndex = idx;
        attIndices_uddeSya = findAttributes(asc, false);
        boolean okay = (attIndices_uddeSya == null);
        if (okay) {
          asc = new AttributeSearchCriteria("sTAna", "ozWya");
          asc.attAvayavinIndex = idx;
          attIndices_uddeSya = findAttributes(asc, false);
          okay = (attIndices_uddeSya == null);
        }
        if (okay) {
          // The result copies the span at idx, the index of the kaRWya record found in the first
          // search.
          addAttribute("varRa", "kaRWya.vivfta.ac", idx, "1.1.10");
        }
      }
    }
    // This block requires no kaRWya attribute inside the tAlavya span.
    asc = new AttributeSearchCriteria("sTAna", "tAlavya");
    // The vowel test runs with find on the record's own text, so any vowel-class character in that
    // text passes.
    asc.phone = "[aiufxeoEO]";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      int idx = attIndices_uddeSya.get(0);
      asc = new AttributeSearchCriteria("AByantaraprayatna", "vivfta");
      asc.attAvayavinIndex = idx;
      asc.phone = "[aiufxeoEO]";
      attIndices_uddeSya = findAttributes(asc, false);
      if (attIndices_uddeSya != null) {
        asc = new AttributeSearchCriteria("sTAna", "kaRWya");
        asc.attAvayavinIndex = idx;
        attIndices_uddeSya = findAttributes(asc, false);
        boolean okay = (attIndices_uddeSya == null);
        if (okay) {
          addAttribute("varRa", "tAlavya.vivfta.ac", idx, "1.1.10");
        }
      }
    }
    
    // These two values get only the unique-record and vivfta checks, with no cross check against
    // another sTAna.
    test2AndSet("mUrDanya", "vivfta", "[aiufxeoEO]", "mUrDanya.vivfta.ac");

    test2AndSet("dantya", "vivfta", "[aiufxeoEO]", "dantya.vivfta.ac");
    asc = new AttributeSearchCriteria("sTAna", "ozWya");
    asc.phone = "[aiufxeoEO]";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      int idx = attIndices_uddeSya.get(0);
      asc = new AttributeSearchCriteria("AByantaraprayatna", "vivfta");
      asc.attAvayavinIndex = idx;
      asc.phone = "[aiufxeoEO]";
      attIndices_uddeSya = findAttributes(asc, false);
      if (attIndices_uddeSya != null) {
        asc = new AttributeSearchCriteria("sTAna", "kaRWya");
        asc.attAvayavinIndex = idx;
        attIndices_uddeSya = findAttributes(asc, false);
        boolean okay = (attIndices_uddeSya == null);
        if (okay) {
          addAttribute("varRa", "ozWya.vivfta.ac", idx, "1.1.10");
        }
      }
    }
    // The pattern is anchored, so the record's whole text must be one consonant. Only consonants
    // that upadeSa_p3 tagged vivfta can pass. For phone "h", the single kaRWya record at offset 0
    // holds a vivfta record at 0, so kaRWya.vivfta.hal is added.
    test2AndSet("kaRWya", "vivfta", "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$",
      "kaRWya.vivfta.hal");
    test2AndSet("tAlavya", "vivfta", "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$",
      "tAlavya.vivfta.hal");
    test2AndSet("mUrDanya", "vivfta", "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$",
      "mUrDanya.vivfta.hal");
    test2AndSet("dantya", "vivfta", "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$",
      "dantya.vivfta.hal");
    test2AndSet("ozWya", "vivfta", "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$",
      "ozWya.vivfta.hal"); 
  }

  public void A11022() {
    // The criteria find one pratyaya record, and pphone is matched against the value of its named
    // property. The property value must be exactly tarap or tamap. If there are zero matches or
    // several, nothing is added.
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:tarap|tamap)$";
    ArrayList<Integer> indices_uddeSya = findAttributes(asc, false);
    if (indices_uddeSya != null) {
      // Ga takes the span of that pratyaya record.
      addAttribute("saYjYA", "Ga", indices_uddeSya.get(0), "1.1.22");
    }
  }

  public void A11026() {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    // Same lookup as A11022 with kta or ktavatu, adding nizWA over the found span.
    asc.pphone = "^(?:kta|ktavatu)$";
    ArrayList<Integer> indices_uddeSya = findAttributes(asc, false);
    if (indices_uddeSya != null) {
      addAttribute("saYjYA", "nizWA", indices_uddeSya.get(0), "1.1.26");
    }
  }

  public void A11071_1() {

  }

  /**
   * Parses form with the given database and directory. For each parsed record, it looks at every
   * state whose phone equals the record's pratipadika and adds one saYjYA record per value in the
   * record's attribute list, spanning that state's whole phone. States with other phones are left
   * untouched, and two records with the same pratipadika both add their values.
   */
  public void A11071_2(String form, ArrayList<DerivationState> viBaktiStates, QueryPratipadika query, String paniniDB, String localDirectory) {
    ParserPratipadika11007_2 pp = new ParserPratipadika11007_2(form, paniniDB, localDirectory);
    pp.parse(query);
    for (Record r : pp.records) {
      String prat = r.pratipadika;
      for (DerivationState ds : viBaktiStates) {
        if (ds.phone.equals(prat)) {
          for (String value : r.attributes) {
            ds.attributes.add(new AttributeDetails("saYjYA", value, 0, ds.phone.length(), "1.1.71[2]"));
          }
        }
      }
    }
  }

  /**
   * multiple is true, so every match is recorded. One character can get two AyAma values: for
   * "a3", the first pattern tags "a" hrasva and the third tags it pluta.
   */
  public void A12027() {
    testAndSet(regA12027a, "AyAma", "hrasva", true, "1.2.27");
    testAndSet(regA12027b, "AyAma", "dIrGa", true, "1.2.27");
    testAndSet(regA12027c, "AyAma", "pluta", true, "1.2.27");
  }

  /**
   * Each match drops the accent mark from the phone; the attribute spans the vowel and its pluta
   * mark. The search goes on in the changed phone.
   */
  public void A12029() {
    regA12029.reset(state.phone);
    while (regA12029.find()) {
      AttributeDetails ad = new AttributeDetails("svara", "udAtta", 0, 0, "1.2.29");
      state.attributes.add(ad);
      // Only this rule fills range, and it holds the vowel's offset as a decimal string.
      ad.range = Integer.toString(regA12029.getOffset(1));
      // mark is the index of the accent character, right after group 2. For "a3/", group 2 is "3"
      // at offset 1, so mark is 2, the phone becomes "a3", and the record spans offset 0 with
      // length 2. For "a/", mark is 1 and the length is 1.
      int mark = regA12029.getOffset(2) + regA12029.getGroup(2).length();
      state.phone = state.phone.substring(0, mark) + state.phone.substring(mark + 1);
      ad.setOffset(regA12029.getOffset(1));
      ad.setLength(mark - regA12029.getOffset(1));
      // The reset is needed because the phone changed. Each pass removes one mark, so the loop
      // ends.
      regA12029.reset(state.phone);
    }
  }

  /**
   * Same rewrite as A12029 for the backslash mark, without setting range. For phone "i" followed
   * by a backslash, mark is 1, the phone becomes "i", and the record spans offset 0 with length 1.
   */
  public void A12030() {
    regA12030.reset(state.phone);
    while (regA12030.find()) {
      AttributeDetails ad = new AttributeDetails("svara", "anudAtta", 0, 0, "1.2.30");
      state.attributes.add(ad);
      int mark = regA12030.getOffset(2) + regA12030.getGroup(2).length();
      state.phone = state.phone.substring(0, mark) + state.phone.substring(mark + 1);
      ad.setOffset(regA12030.getOffset(1));
      ad.setLength(mark - regA12030.getOffset(1));
      regA12030.reset(state.phone);
    }
  }

  /**
   * Same rewrite, but the length is that of group 1.
   */
  public void A12031() {
    regA12031.reset(state.phone);
    while (regA12031.find()) {
      AttributeDetails ad = new AttributeDetails("svara", "svarita", 0, 0, "1.2.31");
      state.attributes.add(ad);
      // The span is taken before the cut. The vowel comes before the mark, so its offset does not
      // change. For "e3^" the record spans offset 0 with length 1 and the phone becomes "e3".
      ad.setOffset(regA12031.getOffset(1));
      ad.setLength(regA12031.getGroup(1).length());
      int mark = regA12031.getOffset(2) + regA12031.getGroup(2).length();
      state.phone = state.phone.substring(0, mark) + state.phone.substring(mark + 1);
      regA12031.reset(state.phone);
    }
  }

  public void A13001() {
    ArrayList<Integer> attIndices_gaRa = findAttributes(
      new AttributeSearchCriteria("gaRa", "BUvAdi"), false);
    if (attIndices_gaRa != null) {
      AttributeDetails ad = state.attributes.get(attIndices_gaRa.get(0));
      // The DAtu record copies the span of the single gaRa record and stores the whole current
      // phone in its slp property. linkcooccur below gets the same span.
      addAttribute("saYjYA", "DAtu", "slp", state.phone, attIndices_gaRa.get(0), "1.3.1");
      addAttribute("linkcooccur", "yes", attIndices_gaRa.get(0), "1.3.1");
    }
  }

  /**
   * This rule marks vowel-bearing anunAsika records inside a single DAtu host, or otherwise inside
   * a single pratyaya host, as it. The pratyaya branch runs only when the DAtu branch marked
   * nothing.
   */
  public void A13002() {
    boolean match = false;
    if (!attributeExists("saYjYA", "DAtu", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "DAtu", "upadeSa"), false);
      if (attIndices_avayavin != null) {
          
        AttributeSearchCriteria asc = new AttributeSearchCriteria("AnunAsikya", "anunAsika");
        asc.phone = "[aiufxeoEO]";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        // multiple is true, so every matching record inside the host span is returned and marked.
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, true);
        if (attIndices_uddeSya != null) {
          match = true;
          for (int attindex : attIndices_uddeSya) {
            // The int overload stores the host's list index as the marked property's string value.
            // This ties each it record back to its host.
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.2");
          }
        }
      }
    }
    if (match) {
      return;
    }
    if (!attributeExists("saYjYA", "pratyaya", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa"), false);
      if (attIndices_avayavin != null) {
          
        AttributeSearchCriteria asc = new AttributeSearchCriteria("AnunAsikya", "anunAsika");
        asc.phone = "[aiufxeoEO]";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, true);
        if (attIndices_uddeSya != null) {
          match = true;
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.2");
          }
        }
      }
    }
  }

  /**
   * Hosts are tried in turn: DAtu, pratyaya, prAtipadika, then saYjYA Sabda. The rule stops at the
   * first host under which any record gets marked.
   */
  public void A13003() {
    boolean match = false;
    if (!attributeExists("saYjYA", "DAtu", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "DAtu", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        asc.phone = "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        // The "anta" locus keeps records whose last character is the host's last character. A host
        // at offset 0 with length 3 accepts a record at offset 2 with length 1. The pattern is
        // anchored, so that record's text must be exactly one consonant.
        asc.locus = "anta";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, true);
        if (attIndices_uddeSya != null) {
          match = true;
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.3");
          }
        }
      }
    }
    if (match) {
      return;
    }
    if (!attributeExists("saYjYA", "pratyaya", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        asc.phone = "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "anta";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, true);
        if (attIndices_uddeSya != null) {
          match = true;
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.3");
          }
        }
      }
    }
    if (match) {
      return;
    }
    if (!attributeExists("saYjYA", "prAtipadika", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "prAtipadika", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        asc.phone = "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "anta";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, true);
        if (attIndices_uddeSya != null) {
          match = true;
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.3");
          }
        }
      }
    }
    if (match) {
      return;
    }
    ArrayList<Integer> attIndices_avayavin = findAttributes(
      new AttributeSearchCriteria("saYjYA", "Sabda"), false);
    if (attIndices_avayavin != null) {
      AttributeSearchCriteria asc = new AttributeSearchCriteria();
      asc.phone = "^[hyvrlYmNRnJBGQDjbgqdKPCWTcwtkpSzsh]$";
      asc.attAvayavinIndex = attIndices_avayavin.get(0);
      asc.locus = "anta";
      ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, true);
      if (attIndices_uddeSya != null) {
        match = true;
        for (int attindex : attIndices_uddeSya) {
          addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.3");
        }
      }
    }
    if (match) {
      return;
    }
  }

  /**
   * A pratyaya host counts only if a viBakti saYjYA record has exactly its span. The closing
   * record must end where the host ends, and its whole text must be one of the listed characters.
   * Only a unique such record gets pratizeDa.
   */
  public void A13004() {
    if (!attributeExists("saYjYA", "pratyaya", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa"), false);
      if (attIndices_avayavin != null && attributeExists("saYjYA", "viBakti", attIndices_avayavin.get(0))) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        asc.phone = "^[tTdDnsm]$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "anta";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
        if (attIndices_uddeSya != null) {
          for (int attindex : attIndices_uddeSya) {
            addAttribute("pratizeDa", "yes", attindex, "1.3.4");
          }
        }
      }
    }
  }

  public void A13005() {
    if (!attributeExists("saYjYA", "prAtipadika", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "DAtu", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        // The "Adi" locus requires that the record start where the host starts. The pattern is
        // anchored, so the record's whole text must equal one of the three two-character strings.
        asc.phone = "^(?:Yi|qu|wu)$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "Adi";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
        if (attIndices_uddeSya != null) {
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.5");
          }
        }
      }
    }
  }

  public void A13006() {
    if (!attributeExists("saYjYA", "pratyaya", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        // The record at the start of the pratyaya host must have exactly "z" as its text.
        asc.phone = "^z$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "Adi";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
        if (attIndices_uddeSya != null) {
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.6");
          }
        }
      }
    }
  }

  public void A13007() {
    if (!attributeExists("saYjYA", "pratyaya", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        // The record at the start of the pratyaya host must be a single character from this class.
        asc.phone = "^[cCjJYwWqQR]$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "Adi";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
        if (attIndices_uddeSya != null) {
          for (int attindex : attIndices_uddeSya) {
            addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.7");
          }
        }
      }
    }
  }

  public void A13008() {
    if (!attributeExists("saYjYA", "pratyaya", "bare")) {
      ArrayList<Integer> attIndices_avayavin = findAttributes(
        new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa"), false);
      if (attIndices_avayavin != null) {
        AttributeSearchCriteria asc = new AttributeSearchCriteria();
        asc.phone = "^[lSkKgGN]$";
        asc.attAvayavinIndex = attIndices_avayavin.get(0);
        asc.locus = "Adi";
        ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
        if (attIndices_uddeSya != null) {
          // no it-marking for taddhita affixes
          if (!attributeExists("saYjYA", "tadDita", attIndices_uddeSya.get(0))) {
            for (int attindex : attIndices_uddeSya) {
              addAttribute("saYjYA", "it", "marked", asc.attAvayavinIndex, attindex, "1.3.7");
            }
          }
        }
      }
    }
  }

  /**
   * Runs four passes in a fixed order. First, single-character uccAraRArTa varga records are cut
   * from the phone. Next, each tone on a lone vowel is copied as an it property onto a DAtu record
   * with the same span. Last, every it record's text is copied the same way and then cut out.
   */
  public void A13009() {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("varga", "uccAraRArTa");
    asc.phone = "^.$";
    ArrayList<Integer> attIndices_sTAnin = findAttributes(asc, true);
    if (attIndices_sTAnin != null) {
      for (int attindex : attIndices_sTAnin) {
        // The index list was built before any cut, but removeAttribute leaves every entry in
        // place, so the indices still name the same records.
        removeAttribute(attindex, "1.3.9, first div");
      }
    }
    asc = new AttributeSearchCriteria("svara", "udAtta");
    asc.phone = "^([aiufxeoEO])$";
    attIndices_sTAnin = findAttributes(asc, false);
    if (attIndices_sTAnin != null) {
      for (int attindex : attIndices_sTAnin) {
        // pushAttributeProperty looks for a saYjYA DAtu record whose span equals this single-vowel
        // svara span. If there is one, it adds it=udAtta to that record. If not, it creates a new
        // one-character DAtu record that carries the property.
        pushAttributeProperty("saYjYA", "DAtu", "it", "udAtta", attindex, "1.3.9");
      }
    }
    asc = new AttributeSearchCriteria("svara", "anudAtta");
    asc.phone = "^([aiufxeoEO])$";
    attIndices_sTAnin = findAttributes(asc, false);
    if (attIndices_sTAnin != null) {
      for (int attindex : attIndices_sTAnin) {
        pushAttributeProperty("saYjYA", "DAtu", "it", "anudAtta", attindex, "1.3.9");
      }
    }
    asc = new AttributeSearchCriteria("svara", "svarita");
    asc.phone = "^([aiufxeoEO])$";
    attIndices_sTAnin = findAttributes(asc, false);
    if (attIndices_sTAnin != null) {
      for (int attindex : attIndices_sTAnin) {
        pushAttributeProperty("saYjYA", "DAtu", "it", "svarita", attindex, "1.3.9");
      }
    }
    asc = new AttributeSearchCriteria("saYjYA", "it");
    asc.phone = "^(.+)$";
    attIndices_sTAnin = findAttributes(asc, true);
    if (attIndices_sTAnin != null) {
      for (int attindex : attIndices_sTAnin) {
        // The span is read fresh on each pass, so it already reflects earlier cuts in this loop.
        // In a five-character phone with it records at offsets 1 and 4, cutting offset 1 moves the
        // second record to offset 3, and 3 is then the offset that gets cut.
        AttributeDetails ad = state.attributes.get(attindex);
        int offset = ad.getOffset();
        int length = ad.getLength();
        // The text is read before removeAttribute shortens the phone, so the property keeps the
        // removed characters.
        pushAttributeProperty("saYjYA", "DAtu", "it", state.phone.substring(offset, offset + length), attindex, "1.3.9");
        removeAttribute(attindex, "1.3.9, last div");
      }
    }
  }
  
  public void A14099() {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "tiN");
    ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
    // The single tiN record is checked first. If there is none, or there are several, the whole
    // phone is tested against the four fixed strings instead.
    if (attIndices_uddeSya == null) { // regex case
      ArrayList<MatchRange> matches = testPhone(regA14099, false);
      if (matches != null) {
        for (MatchRange mr : matches) {
          addAttribute("pada", "parasmE", mr, "1.4.99");
        }
      }
    } else { // tiN attribute case
      // multiple is false, so this list holds exactly one index.
      for (int index : attIndices_uddeSya) {
        addAttribute("pada", "parasmE", index, "1.4.99");
      }
    }
  }

  /**
   * Uses the single taN record if there is one. Otherwise it falls back to a single pratyaya
   * record whose property value is exactly SAnac or kAnac.
   */
  public void A14100() {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "taN");
    ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya == null) { // regex case
      asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
      asc.pphone = "^(?:SAnac|kAnac)$";
      attIndices_uddeSya = findAttributes(asc, false);
    }
    if (attIndices_uddeSya != null) {
      for (int index : attIndices_uddeSya) {
        addAttribute("pada", "Atmane", index, "1.4.100");
      }
    }
  }

  /**
   * Six groups are tried in order, and the first group whose unique pratyaya match also has a tiN
   * record with the same span sets puruza and stops. A pratyaya whose property value is "Tas"
   * misses the first group and gets maDyama from the second. "TAs" differs in case, so only the
   * fifth group takes it.
   */
  public void A14101() {
    boolean result = false;
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:tip|tas|Ji)$";
    ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        result = true;
        for (int index : attIndices_uddeSya) {
          addAttribute("puruza", "praTama", index, "1.4.101");
        }
      }
    }
    if (result) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:sip|Tas|Ta)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        result = true;
        for (int index : attIndices_uddeSya) {
          addAttribute("puruza", "maDyama", index, "1.4.101");
        }
      }
    }
    if (result) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:mip|vas|mas)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        result = true;
        for (int index : attIndices_uddeSya) {
          addAttribute("puruza", "uttama", index, "1.4.101");
        }
      }
    }
    if (result) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:ta|AtAm|Ja)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        result = true;
        for (int index : attIndices_uddeSya) {
          addAttribute("puruza", "praTama", index, "1.4.101");
        }
      }
    }
    if (result) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:TAs|ATAm|Dvam)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        result = true;
        for (int index : attIndices_uddeSya) {
          addAttribute("puruza", "maDyama", index, "1.4.101");
        }
      }
    }
    if (result) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:iw|vahi|mahiN)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        result = true;
        for (int index : attIndices_uddeSya) {
          addAttribute("puruza", "uttama", index, "1.4.101");
        }
      }
    }
  }

  /**
   * Same first-hit order as A14101 over three groups, adding vacana. A tiN pratyaya whose property
   * value is "mas" fails the eka and dvi lists and gets bahu.
   */
  public void A14102() {   
    boolean matched = false;
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:tip|sip|mip|ta|TAs|iw)$";
    ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        matched = true;
        addAttribute("vacana", "eka", attIndices_uddeSya.get(0), "1.4.102");
      }
    }
    if (matched) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:tas|Tas|vas|AtAm|ATAm|vahi)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        matched = true;
        addAttribute("vacana", "dvi", attIndices_uddeSya.get(0), "1.4.102");
      }
    }
    if (matched) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:Ji|Ta|mas|Ja|Dvam|mahiN)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "tiN", attIndices_uddeSya.get(0))) {
        matched = true;
        addAttribute("vacana", "bahu", attIndices_uddeSya.get(0), "1.4.102");
      }
    }
  }
  
  /**
   * Same scheme as A14102, but it requires a sup record over the pratyaya span. A value of "Bis"
   * reaches the third list and gets bahu.
   */
  public void A14103() {
    boolean matched = false;
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:su|am|wA|Ne|Nasi|Nas|Ni)$";
    ArrayList<Integer> attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "sup", attIndices_uddeSya.get(0))) {
        matched = true;
        addAttribute("vacana", "eka", attIndices_uddeSya.get(0), "1.4.103");
      }
    }
    if (matched) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:O|Ow|ByAm|ByAm|ByAm|os|os)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "sup", attIndices_uddeSya.get(0))) {
        matched = true;
        addAttribute("vacana", "dvi", attIndices_uddeSya.get(0), "1.4.103");
      }
    }
    if (matched) {
      return;
    }
    asc = new AttributeSearchCriteria("saYjYA", "pratyaya", "upadeSa");
    asc.pphone = "^(?:jas|Sas|Bis|Byas|Byas|Am|sup)$";
    attIndices_uddeSya = findAttributes(asc, false);
    if (attIndices_uddeSya != null) {
      if (attributeExists("saYjYA", "sup", attIndices_uddeSya.get(0))) {
        matched = true;
        addAttribute("vacana", "bahu", attIndices_uddeSya.get(0), "1.4.103");
      }
    }
  }

  /**
   * sup takes precedence. The tiN record is searched only when no single sup record exists, and
   * viBakti copies the span of whichever one was found.
   */
  public void A14104() {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("saYjYA", "sup");
    ArrayList<Integer> indices_uddeSya = findAttributes(asc, false);
    if (indices_uddeSya == null) {
      asc = new AttributeSearchCriteria("saYjYA", "tiN");
      indices_uddeSya = findAttributes(asc, false);
    }
    if (indices_uddeSya != null) {
      addAttribute("saYjYA", "viBakti", indices_uddeSya.get(0), "1.4.104");
    }
  }
  
  /**
   * states must hold at least 21 entries, or ArrayList.get throws. Three states in a row share
   * each viBakti value: indices 0 to 2 get praTamA, and so on up to 18 to 20 for saptamI, so index
   * 7 gets tftIyA. Each span covers this instance's state.phone, not the target state's own phone.
   */
  public void a14104p(ArrayList<DerivationState> states) {
    int pratnum = 0;
    int offset = 0;
    int length = state.phone.length();
    while (pratnum < 3) {
      states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "praTamA", offset, length, "1.4.104"));
    }
   
    while (pratnum < 6)
      states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "dvitIyA", offset, length, "1.4.104"));
    
    while (pratnum < 9)
      states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "tftIyA", offset, length, "1.4.104"));
   
    while (pratnum < 12)
     states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "caturTI", offset, length, "1.4.104"));
   
    while (pratnum < 15)
      states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "paYcamI", offset, length, "1.4.104"));
    
    while (pratnum < 18)
      states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "zazWI", offset, length, "1.4.104"));
    
    while (pratnum < 21)
      states.get(pratnum++).attributes.add(new AttributeDetails("viBakti", "saptamI", offset, length, "1.4.104"));
  }
  
  /**
   * Returns an empty list when nothing matches. It returns null only for a pattern with more than
   * one group. A pattern with no group records the whole match, and a pattern with one group
   * records group 1.
   */
  public ArrayList<MatchRange> testPhone(Regex re, boolean multiple) {
    ArrayList<MatchRange> mrs = new ArrayList<>();
    re.reset(state.phone);
    int count = 0;
    while (re.find()) {
      count++;
      if (re.getGroupCount() == 0)
        mrs.add(new MatchRange(re.getOffset(0), re.getGroup(0).length()));
      else if (re.getGroupCount() == 1) {
        mrs.add(new MatchRange(re.getOffset(1), re.getGroup(1).length()));
      } else {
         System.out.println("testPhone re has more than 1 group"); 
        mrs = null;
        break;
      }
    }
    return mrs;
  }

  /**
   * Filters records in list order and collects their indices. A record must first have the same
   * klass and value as the criteria. When pname is set, it must also have a property of that name,
   * matched by value equality if pvalue is set, by a pphone search on the value if only pphone is
   * set, and by name alone otherwise. The position and text filters below follow.
   */
  public ArrayList<Integer> findAttributes(AttributeSearchCriteria asc, boolean multiple) {
    ArrayList<Integer> attIndices = new ArrayList<>();
    Regex re = null;
    int index = 0;
    for (AttributeDetails stateAtt : state.attributes) {
        /* attribute class and value must match */
      if (stateAtt.klass.equals(asc.klass) && stateAtt.value.equals(asc.value)) {
        if (asc.pname != null) {  // property if present in search criteria should match
          boolean found = false;
          for (PropertyInfo pi : stateAtt.properties) {
            if (pi.pname.equals(asc.pname)) {
              if (asc.pvalue != null) {
                if (asc.pvalue.equals(pi.pvalue)) {
                  found = true;
                  break;
                } else {
                  continue;
                }
              } else {
                // With a pname but neither pvalue nor pphone, any property of that name matches.
                if (asc.pphone == null) {
                  found = true;
                  break;
                }
                re = new Regex(pi.pvalue, asc.pphone);
                if (re.find()) {
                  found = true;
                  break;
                } else {
                  continue;
                }
              }
            }
          }
          if (!found) {
            continue;
          }
        }
        // Spans are compared inclusively. For a host at offset 2 with length 3, the covered range
        // is 2 to 4. With no locus, the record must lie within 2 to 4. "adjacent" needs a start of
        // 5, "anta" an end of 4, "Adi" a start of 2, and "coreferential" both a start of 2 and an
        // end of 4. Any other locus string applies no position filter.
        if (asc.attAvayavinIndex != -1) {  // position must fit the range of the avayavin attribute
          AttributeDetails attRange = state.attributes.get(asc.attAvayavinIndex);
          int attStart = stateAtt.getOffset();
          int attEnd = attStart + stateAtt.getLength() - 1;
          int rangeStart = attRange.getOffset();
          int rangeEnd = rangeStart + attRange.getLength() - 1;
          if (asc.locus == null) {
            if (attStart < rangeStart || attEnd > rangeEnd) {
              continue;
            }
          } else if (asc.locus.equals("adjacent")) {
            if (attStart != (rangeEnd + 1)) {
              continue;
            }
          } else if (asc.locus.equals("anta")) {
            if (attEnd != rangeEnd) {
              continue;
            }
          } else if (asc.locus.equals("Adi")) {
            if (attStart != rangeStart) {
              continue;
            }
          } else if (asc.locus.equals("coreferential")) {
            if (attStart != rangeStart || attEnd != rangeEnd) {
              continue;
            }
          }
        }
        // The text test runs find on the record's own substring of the phone, so an unanchored
        // pattern passes when any part of that text matches.
        if (asc.phone != null) {

          int start = stateAtt.getOffset();
          int end = start + stateAtt.getLength();
          String reference = state.phone.substring(start, end);
          if (re == null)
            re = new Regex("", asc.phone);
          re.reset(reference);
          if (re.find()) {

            attIndices.add(index);
          }
        } else {
          attIndices.add(index);
        }
      }
      index++;
    }
    // Callers cannot tell "none" from "ambiguous": both come back as null. Only the ambiguous case
    // prints a message.
    if (!multiple && attIndices.size() > 1) {
      System.out.format("Multiple occurrences of %s=%s, phone=%s\n", asc.klass, asc.value, asc.phone);
      attIndices = null;
    } else if (attIndices.isEmpty()) {
      attIndices = null;
    }
    return attIndices;
  }

  /**
   * Every pattern passed here needs a group 1, since that group's span is recorded. With multiple
   * false, the loop stops on the second match before recording it, so only the first match is
   * kept.
   */
  private void testAndSet(Regex re, String klass, String value, boolean multiple, String authority) {
    re.reset(state.phone);
    int count = 0;
    while (re.find()) {
      count++;
      if (!multiple && count == 2) {
        System.out.println("testAndSet error");
        break;
      }
      state.attributes.add(new AttributeDetails(klass, value, re.getOffset(1), re.getGroup(1).length(), authority));
    }
  }
  /* Adds the varRa attribute when a sTAna attribute with the given phone also carries the given AByantaraprayatna */
  private void test2AndSet(String sTAna, String AByantaraprayatna, String phone, String varRa) {
    AttributeSearchCriteria asc = new AttributeSearchCriteria("sTAna", sTAna);
    asc.phone = phone;
    ArrayList<Integer> indices_uddeSya = findAttributes(asc, false);
    if (indices_uddeSya != null) {
      int index = indices_uddeSya.get(0);
      asc = new AttributeSearchCriteria("AByantaraprayatna", AByantaraprayatna);
      asc.attAvayavinIndex = index;
      indices_uddeSya = findAttributes(asc, false);
      if (indices_uddeSya != null) {
        // The varRa record takes the sTAna record's span. Because multiple is false throughout,
        // both the sTAna record and the nested record must be unique.
        addAttribute("varRa", varRa, index, "1.1.10");
      }
    }
  }

  /**
   * Copies the span of the record at attrRangeIndex into a new record with one property. The
   * returned index is that of the new record, which is always appended last.
   */
  public int addAttribute(String klass, String value, String pname, String pvalue, int attrRangeIndex, String authority) {
    AttributeDetails attRange = state.attributes.get(attrRangeIndex);
    AttributeDetails ad = new AttributeDetails(klass, value, pname, pvalue, attRange.getOffset(), attRange.getLength(), authority);
    state.attributes.add(ad);
    return state.attributes.size() - 1;
  }

  /**
   * Same as the overload above, but the int property value is stored as its decimal string. The
   * it-rules use this form to keep a host's list index.
   */
  public int addAttribute(String klass, String value, String pname, int pvalue, int attrRangeIndex, String authority) {
    AttributeDetails attRange = state.attributes.get(attrRangeIndex);
    AttributeDetails ad = new AttributeDetails(klass, value, pname, Integer.toString(pvalue), attRange.getOffset(), attRange.getLength(), authority);
    state.attributes.add(ad);
    return state.attributes.size() - 1;
  }

  /**
   * Copies the span of an existing record into a new record with no property and returns the new
   * index.
   */
  public int addAttribute(String klass, String value, int attRangeIndex, String authority) {
    AttributeDetails attRange = state.attributes.get(attRangeIndex);
    AttributeDetails ad = new AttributeDetails(klass, value, attRange.getOffset(), attRange.getLength(), authority);
    state.attributes.add(ad);
    return state.attributes.size() - 1;
  }

  public void addAttribute(String klass, String value, int offset, int length, String authority) {
    AttributeDetails ad = new AttributeDetails(klass, value, offset, length, authority);
    state.attributes.add(ad);
  }

  /**
   * Merges instead of duplicating. The first record with the same klass, value, offset and length
   * gets the property appended, and its index is returned; the authority passed in is then
   * dropped. Only when no such record exists is a new one appended, at index size().
   */
  public int addAttribute(String klass, String value, String pname, String pvalue, int offset, int length, String authority) {
    boolean found = false;
    int index = 0;
    PropertyInfo pi = new PropertyInfo(pname, pvalue);
    for (AttributeDetails ad : state.attributes) {
      if (ad.klass.equals(klass) && ad.value.equals(value) && ad.getOffset() == offset && ad.getLength() == length) {
        ad.properties.add(pi);
        found = true;
        break;
      }
      index++;
    }
    if (!found) {
      AttributeDetails ad = new AttributeDetails(klass, value, pname, pvalue, offset, length, authority);
      index = state.attributes.size();
      state.attributes.add(ad);
    }
    return index;
  }

  /**
   * Uses the start and length that testPhone stored in the MatchRange.
   */
  public void addAttribute(String klass, String value, MatchRange mr, String authority) {
    AttributeDetails ad = new AttributeDetails(klass, value, mr.start, mr.length, authority);
    state.attributes.add(ad);
  }

  public void addAttribute(String klass, String value, String pname, String pvalue, MatchRange mr, String authority) {
    AttributeDetails ad = new AttributeDetails(klass, value, pname, pvalue, mr.start, mr.length, authority);
    state.attributes.add(ad);
  }

  public void addAttribute(AttributeDetails ad) {
    state.attributes.add(ad);
  }

  private boolean attributeExists(String klass, String value) {
    boolean exists = false;
    for (AttributeDetails ad : state.attributes) {
      if (ad.klass.equals(klass) && ad.value.equals(value)) {
        exists = true;
        break;
      }
    }
    return exists;
  }

  /**
   * The span is ignored here. Any record of this klass and value that has a property named pname
   * makes the result true.
   */
  private boolean attributeExists(String klass, String value, String pname) {
    boolean exists = false;
    for (AttributeDetails ad : state.attributes) {
      if (ad.klass.equals(klass) && ad.value.equals(value)) {
        for (PropertyInfo pi : ad.properties) {
          if (pi.pname.equals(pname)) {
            exists = true;
            break;
          }
        }
      }
    }
    return exists;
  }

  /**
   * True when some record of this klass and value has exactly the same offset and length as the
   * record at attRangeIndex.
   */
  private boolean attributeExists(String klass, String value, int attRangeIndex) {
    boolean exists = false;
    for (AttributeDetails ad : state.attributes) {
      if (ad.klass.equals(klass) && ad.value.equals(value)) {
        AttributeDetails attRange = state.attributes.get(attRangeIndex);
        if (attRange.getOffset() == ad.getOffset() && attRange.getLength() == ad.getLength()) {
          exists = true;
          break;
        }
      }
    }
    return exists;
  }

  /**
   * Cuts the record's text out of the phone and shifts the other spans. The record stays in the
   * list with offset -1, length 0 and a rewritten authority, so indices held by callers stay
   * valid. For phone "abcd" and a record at offset 1 with length 2, the phone becomes "ad" and a
   * record at offset 3 moves to offset 1.
   */
  private void removeAttribute(int index, String authority) {
    AttributeDetails ad = state.attributes.get(index);
    ad.authority = "Added by " + ad.authority + ", deleted by " + authority;
    int offset = ad.getOffset();
    int length = ad.getLength();
    String phone = state.phone.substring(0, offset); // startpart up to, not including offset
    phone += state.phone.substring(offset + length); // endpart starting at offset+length
    state.phone = phone;
    adjustAttributes(offset, length, 0);
    ad.setOffset(-1);
    ad.setLength(0);
  }

  /**
   * Shifts the spans as if the old phone's full length, counted from the record's offset, had
   * become newPhone's length, and then replaces the whole phone. In A11008 that offset is 0, so
   * the changed area is the whole phone.
   */
  private void modifyPhone(AttributeDetails ad, String newPhone) {
    adjustAttributes(ad.getOffset(), state.phone.length(), newPhone.length());
    state.phone = newPhone;
  }

  void adjustAttributes(int offsetSource, int lengthBefore, int lengthAfter) {
    adjustAttributes(state.attributes, offsetSource, lengthBefore, lengthAfter);
  }

  /**
   * Each record falls into one of four cases. Records starting at or after the end of the changed
   * area shift by delta. Records covering the whole area grow or shrink by delta. Records ending
   * exactly at the area's start and no longer than it, or records of zero length, stay as they
   * are. Any other record gets length -1 and a printed message. For area offset 2 and length 3
   * replaced by 1 character (delta -2), a record at offset 6 moves to 4, a record at offset 0 with
   * length 6 shrinks to 4, and a record at offset 3 with length 1 gets -1.
   */
  static void adjustAttributes(ArrayList<AttributeDetails> attributes, int offsetSource, int lengthBefore, int lengthAfter) {
    // adjust remaining attribute offsets
    int delta = lengthAfter - lengthBefore;
    int len = attributes.size();
    for (int i = 0; i < len; ++i) {
      AttributeDetails ad = attributes.get(i);
      int offset = ad.getOffset();
      int length = ad.getLength();
      int end = ad.getOffset() + length - 1;
      // With lengthBefore 0, which is a pure insertion, a record starting right at offsetSource
      // counts as after the area and is shifted.
      if (ad.getOffset() >= (offsetSource + lengthBefore)) {
        ad.setOffset(offset + delta);
      } else if (ad.getOffset() <= offsetSource && end >= offsetSource + ((lengthBefore > 0) ? (lengthBefore - 1) : 0)) {
        ad.setLength(length + delta);
      } else if ((end == offsetSource && length < lengthBefore && length <= lengthAfter) || length == 0) {
        ;
      } else {
        ad.setLength(-1);
        System.out.println("attribute range includes some of modified area but not all of it. What to do here?");
      }
    }
  }

  /**
   * Changes only a property that already has the name pname. A list form gets the value appended.
   * A single value that differs turns into a list holding the old and the new value, with pvalue
   * set to null. An equal single value leaves things unchanged. For example, it=udAtta followed by
   * a push of "l" gives pvalues [udAtta, l]. If no property has that name, nothing is added.
   */
  private void addProperty(int index, String pname, String pvalue) {
    AttributeDetails ad = state.attributes.get(index);
    for (PropertyInfo pi : ad.properties) {
      if (pi.pname.equals(pname)) {
        if (pi.pvalues != null) {
          pi.pvalues.add(pvalue);
        } else {
          if (!pi.pvalue.equals(pvalue)) {
            pi.pvalues = new ArrayList<String>();
            pi.pvalues.add(pi.pvalue);
            pi.pvalue = null;
            pi.pvalues.add(pvalue);
          }
        }
      }
    }
  }

  /**
   * Finds the first record of this klass and value whose span equals the span of the record at
   * rangeIndex, and merges the property into it through addProperty. If none exists, it appends a
   * new record with that span and property. The returned index is that of the found or new record,
   * and the authority is used only in the new-record case.
   */
  private int pushAttributeProperty(String klass, String value, String pname, String pvalue, int rangeIndex, String authority) {
    int attidx = 0;
    boolean found = false;
    AttributeDetails rangeAtt = state.attributes.get(rangeIndex);
    int targetOffset = rangeAtt.getOffset();
    int targetLength = rangeAtt.getLength();

    for (AttributeDetails ad : state.attributes) {
     
      if (ad.klass.equals(klass) && ad.value.equals(value) && 
          ad.getOffset() == targetOffset && ad.getLength() == targetLength) {
         
        found = true;
        break;
      }
      attidx++;
    }
    if (!found) {
    
      AttributeDetails att = new AttributeDetails(klass, value, pname, pvalue, targetOffset, targetLength, authority);
      attidx = state.attributes.size();
      state.attributes.add(att);
    } else {
      addProperty(attidx, pname, pvalue);
    }
    return attidx;
  }

}
