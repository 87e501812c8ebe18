/*
 * Holds one grammatical category value built from XML attributes, with its text in each notation
 * (SL, SH, UH) kept in the value table. It also has static routines that enumerate cross products
 * of these values into HTML table rows. Nominals combine gender, case and number; indeclinables
 * are one row each; verbs combine six categories and are filtered by constraint and license
 * checks, with a second try that drops the class element. The static counters and the exists table
 * are shared by all dump calls and are never reset here, so row numbers and duplicate detection
 * carry over from one table to the next. Rejected and duplicate forms go to the rejected writer,
 * which the caller sets.
 */
package org.torneren.huet;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public class GrammarType {
	
	/**
	 * Read by every UH formatter and by dumpIndeclinables; when true, the UH text is passed
	 * through Utils.convertWithPassThrough from slp1 to deva.
	 */
	public static boolean showUHTagsInDevanagari = true;  // false is useful when comparing outputs.
	/**
	 * Read only by dumpVerbs, where it replaces the SL, SH and UH columns with a Constraints
	 * column listing each element's con and lic attributes.
	 */
	public static boolean debugHTML = false; // prints using HTML lists, so you can easily enumerate each legal form.
	/**
	 * Counts every combination tried, including ones later rejected as duplicates or for failed
	 * constraints.
	 */
	public static int totalVerbs = 0;
	public static int totalNouns = 0;
	public static int totalIndeclinables = 0;
	public static int duplicates = 0;
	/**
	 * Counts verb combinations rejected after both the with-class and the without-class attempts.
	 */
	public static int constraintFailed = 0;
	/**
	 * Running row number shared by all three dump methods, so the numbering of the nominal,
	 * indeclinable and verb tables continues across them.
	 */
	public static int legal = 0;
	/**
	 * Names already emitted; dumpNominals and dumpVerbs both check it, so a name produced in both
	 * tables is counted as a duplicate, while dumpIndeclinables neither checks nor fills it.
	 */
	public static Hashtable<String,Boolean> exists = new Hashtable<String,Boolean>();
	
	/**
	 * Incremented once per combination visited in all three dump methods.
	 */
	private static int debug = 0;
	

	/**
	 * Printed after each abbreviation in getDebugInfo, so every element of a row can be traced
	 * back.
	 */
	int lineNumber;
	/**
	 * Keyed by qualified attribute name; the code reads name, constraint and license, plus any
	 * attribute that a constraint refers to.
	 */
	public Hashtable<String,String> attributes = new Hashtable<String,String>();
	/**
	 * Keyed by notation (SL, SH, UH); a missing key yields null, which the nominal and
	 * indeclinable output prints as "null", while the verb formatters print "?" through fixup.
	 */
	public Hashtable<String,String> value = new Hashtable<String,String>();
	
	/**
	 * testConstraint treats the value "class" specially, and toString prints it before the name.
	 */
	String parent;

	
	/**
	 * Merges into the existing table; an attribute that is already present is overwritten by the
	 * new value.
	 */
	public void addAttributes(Attributes atts) {

		int len = atts.getLength();

		for(int i=0;i<len;i++) {
			String key = atts.getQName(i);
			String val = atts.getValue(i);
			this.attributes.put(key, val);
		}
	}
	
	/*
	 * Tests the constraint of each element against the whole combination.
	 */
	private static boolean [] testVerbConstraint(GrammarType [] gts, Hashtable<String,Integer> nameMap) {

		// result[i] tells whether gts[i]'s own check holds when it is tested against the whole
		// combination.
		boolean [] result = new boolean [gts.length];
		
		int i = 0;
		for(GrammarType gt : gts) {
			result[i++] = testConstraint(gt, gts, nameMap);
		}

		return result;
	}
	/*
	 * Builds a space-separated name from the names of the elements whose constraints hold;
	 * an element named "primary" is shown as '*'.
	 */
	private static String getName(boolean [] constraints, GrammarType [] gts) {
		
		StringBuilder sb = new StringBuilder();
		int len = gts.length;
		String delim = "";
		// A failed element is skipped but still sets delim to a space, so a failure first gives a
		// leading space: for names x, y with constraints false, true the result is " y".
		for(int i=0;i<len;i++) {
			if ((constraints != null) && !constraints[i]) {
				delim = " ";
				continue;
			}
			GrammarType gt = gts[i];
			
			String name = gt.attributes.get("name");
			if (name == null)
				name = "???";
			else if (name.equals("primary")) {
				sb.append(String.format("%s*",delim));
				continue;
			}
			sb.append(String.format("%s%s",delim,name));
			delim = " ";	
		}
		return sb.toString();
	}
	/*
	 * A class element is tested against the license of the tense; any other element
	 * is tested against its own constraint attribute.
	 */
	private static boolean testConstraint(GrammarType gt, GrammarType [] gts, Hashtable<String,Integer> nameMap) {

		// A class element is checked only against the first entry of the tense element's parsed
		// license, which must name "class". With no license the class element fails, which is the
		// case dumpVerbs retries without class.
		if (gt.parent.equals("class")) {			
			// The tense element's index in gts comes from nameMap, so the map must match the order
			// of the array.
			GrammarType gtt = gts[nameMap.get("tense")];
			String license = gtt.attributes.get("license");
			if (license != null) {
				Constraint c = new Constraint(license,gts,nameMap);				
				ConstraintInfo ci = c.constraintInfo.get(0);
				if (ci.elementName.equals("class")) {
					boolean b = gt.attributes.get(ci.attribute).equals(ci.value);
					return b;
				} else {
					System.out.format("Do not know how to handle license %s\n", license);
					return false;
				}
			}
			return false;
		}

		// Every entry that names an attribute must equal its value on the named element, so all
		// entries must hold together. Entries with no attribute are skipped, and an entry whose
		// lookup throws only prints the message and does not reject.
		String constraint = gt.attributes.get("constraint");

		if (constraint != null) {
			Constraint c = new Constraint(constraint,gts,nameMap);

			for(ConstraintInfo ci : c.constraintInfo) {
				try {
					if (ci.attribute == null)
						continue;
					boolean b = gts[nameMap.get(ci.elementName)].attributes.get(ci.attribute).equals(ci.value);

					if (!b) {
						return false;
					}
				} catch(Exception ex) {
					System.out.println(ex.getMessage());
				}
			}
		}
		// An element with no constraint attribute always passes.
		return true;
	}

	
	/*
	 * n is the running index of legal forms.
	 */
	public static String getDebugInfo(int n, GrammarType [] gts, String [] abbrevs) {

		// For example, n=5, abbreviations g, c, n and line numbers 10, 20, 30 give
		// "5.g10.c20.n30"; abbrevs must be at least as long as gts.
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(n));
		int i = 0;
		for(GrammarType gt : gts) {
			sb.append(String.format(".%s%d", abbrevs[i++] , gt.lineNumber));
		}
		return sb.toString();
	}

	/*
	 * Writes nominal forms in the order: gender, case, number
	 */
	public static String dumpNominals(StringBuilder sb, ArrayList<GrammarType> gender, ArrayList<GrammarType> kase, ArrayList<GrammarType> number) {

		GrammarType gpart,kpart,npart;
		int glen = gender.size();
		int klen = kase.size();
		int nlen = number.size();

		sb.append("<h3>Nominals</h3>\n<table border='1' style='border-collapse:collapse;'>\n");
		sb.append("<tr>\n\t<th>#.g.c.n</th>\n\t<th>Description</th>\n\t<th>SL</th>\n\t<th>SH</th>\n\t<th>UH</th>\n</tr>\n");
		// Number is the innermost loop, so with 2 genders, 3 cases and 2 numbers the rows run
		// g0c0n0, g0c0n1, g0c1n0 and so on, for 12 combinations.
		for(int g = 0; g < glen; g++) {
			for(int k=0; k< klen; k++) {
				for(int n=0; n<nlen; n++) {
					++debug;
					++totalNouns;

					gpart = gender.get(g);
					kpart = kase.get(k);
					npart = number.get(n);
					// A null constraint array keeps every element's name.
					String name = getName(null, new GrammarType[]{gpart,kpart,npart});
					if (exists.get(name) != null) {
						++duplicates;
						writeError(String.format("duplicate: %s\n", name));
						continue;
					}
					exists.put(name,true);
					++legal;
					sb.append("<tr>\n");
					// legal was incremented just above, so the first row that is not a duplicate
					// gets the next number after any earlier table.
					String debugInfo = getDebugInfo(legal,new GrammarType[]{gender.get(g), kase.get(k), number.get(n)},new String [] {"g","c","n"});
					sb.append(String.format("\t<td>%s</td>\n\t<td>%s</td>\n",debugInfo, name));
					sb.append("\t<td>");
					formatNominalSL(sb, gender.get(g).value.get("SL"),kase.get(k).value.get("SL"),number.get(n).value.get("SL"));
					sb.append("</td>\n\t<td>");
					formatNominalSH(sb, gender.get(g).value.get("SH"),kase.get(k).value.get("SH"),number.get(n).value.get("SH"));
					sb.append("</td>\n\t<td>");
					formatNominalUH(sb, gender.get(g).value.get("UH"),kase.get(k).value.get("UH"),number.get(n).value.get("UH"));
					sb.append("</td>\n</tr>\n");

				}
			}
	    }
		sb.append("</table>\n");
		// Returns the whole builder, including anything the caller appended before this call.
		return sb.toString();
	}
	
	public static String dumpIndeclinables(StringBuilder sb, ArrayList<GrammarType> indeclineable) {

		sb.append("<h3>Indeclineables</h3>\n<table border='1' style='border-collapse:collapse;'>\n");
		sb.append("<tr>\n\t<th>#.i</th>\n\t<th>Description</th>\n\t<th>SL</th>\n\t<th>SH</th>\n\t<th>UH</th>\n</tr>\n");
		int len = indeclineable.size();

		// No duplicate check here; every entry becomes a row and advances legal.
		for(int i=0;i<len;i++) {
			GrammarType gt = indeclineable.get(i);
			++debug;
			++totalIndeclinables;
			++legal;
			String debugInfo = getDebugInfo(legal, new GrammarType[] {gt},new String [] {"i"});
			String name = getName(null,new GrammarType[]{gt});
			sb.append(String.format("<tr>\n\t<td>%s</td>\n\t<td>%s</td>\n",debugInfo, name));
			sb.append(String.format("\t<td>"));
			// A missing SL or SH value prints as "null".
			sb.append(String.format("%s", gt.value.get("SL")));
			sb.append("</td>\n\t<td>");
			sb.append(String.format("%s", gt.value.get("SH")));
			sb.append("</td>\n\t<td>");
			String uh = gt.value.get("UH");
			if (showUHTagsInDevanagari) {
				uh = Utils.convertWithPassThrough(uh, "slp1","deva");
			}
			sb.append(String.format("%s", uh));
			sb.append("</td>\n</tr>\n");
		}
		sb.append("</table>\n");
		return sb.toString();
	}	
	
	private static String getConstraints(GrammarType [] gtt) {

		StringBuilder sb = new StringBuilder();
		String delim = "";
		// Elements with no controls are skipped, so for three elements the result might be "con:X
		// | lic:Y, con:Z".
		for(GrammarType gt : gtt) {
			String controls = getControls(gt);
			if (controls.length() > 0) {
				sb.append(String.format("%s%s",delim,controls));
				delim = ", ";
			}
		}
		return sb.toString();
	}
	
	private static String getControls(GrammarType gt) {

		StringBuilder sb = new StringBuilder();
		String delim = "";

		// The constraint comes first; " | " is added only when a license follows it.
		if (gt.attributes.get("constraint") != null) {
			sb.append(String.format("con:%s",gt.attributes.get("constraint")));
			delim = " | ";
		}
		if (gt.attributes.get("license") != null)
			sb.append(String.format("%slic:%s",delim,gt.attributes.get("license")));

		return sb.toString();
	}
	
	/*
	 * Returns null if all constraints hold, otherwise a description of the combination
	 * together with the constraints that failed.
	 */
	private static String constraintsSatisfied(boolean [] constraints, GrammarType [] gts) {
		
		boolean satisfied = true;
		for(boolean b : constraints) {
			if (!b) {
				satisfied = false;
				break;
			}
		}
		if (satisfied) {
			return null;
		}
		StringBuilder sbConstraint = new StringBuilder();

		StringBuilder sb = new StringBuilder();
		int len = gts.length;
		String delim = "";
		// Each element adds " name" and then its other attributes as [key=value], in the
		// Hashtable's unspecified key order. For example, if element p's constraint C failed, the
		// line is " p (C is false.)" followed by a newline.
		for(int i = 0; i < len; i++) {
			GrammarType gt = gts[i];
			sb.append(String.format(" %s", gt.attributes.get("name")));
			// constraints are listed separately, and only those that failed.
			for(Enumeration<String> en = gt.attributes.keys(); en.hasMoreElements(); ) {
				String key = en.nextElement();
				String value = gt.attributes.get(key);
				if (key.equals("constraint")) {
					if (!constraints[i]) {
						sbConstraint.append(String.format("%s%s",delim,value));
						delim = ",";
					}
					continue;
				}
				if (!key.equals("name"))
					sb.append(String.format("[%s=%s]",key, value));
			}
		}
		if (sbConstraint.length() > 0) {
			sb.append(String.format(" (%s is false.)",sbConstraint.toString()));
		}
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Destination for duplicate and rejection messages; the caller assigns it, and this class
	 * never flushes or closes it.
	 */
	public static BufferedWriter rejected;
	
	private static void writeError(String msg) {

		// If the write fails or the writer is unset, only the exception message is printed and the
		// dump goes on.
		try {
		    rejected.write(msg);
		} catch(Exception ex) {
			System.out.format("GrammarType.constraintFailed: %s\n",ex.getMessage());
		}
	}
	
	
	/*
	 * Verbs are enumerated so that the person changes most frequently:
	 *   person, number, voice, tense, class, conjugation
	 */
	public static String dumpVerbs(StringBuilder sb, ArrayList<GrammarType> person, ArrayList<GrammarType> number,
			ArrayList<GrammarType> voice, ArrayList<GrammarType> tense, ArrayList<GrammarType> klass,
			ArrayList<GrammarType> conjugation) {

		int plen = person.size();
		int nlen = number.size();
		int vlen = voice.size();
		int tlen = tense.size();
		int klen = klass.size();
		int slen = conjugation.size();

		// Each abbreviation array follows the order of the matching gts array, so getDebugInfo
		// pairs each element with its label.
		String [] abbreviations = null;
		String [] abbreviationsWithClass = new String [] {"cnj", "t", "cl", "v", "p", "n"};
		String [] abbreviationsWithoutClass = new String [] {"cnj", "t",       "v", "p", "n"};

		System.out.format("persons:%d\nnumbers:%d\nvoices:%d\ntenses:%d\nclasses:%d\nconjugations:%d\n",
				plen, nlen, vlen, tlen, klen, slen);
		// The plain product of the list sizes, before any filtering; for example 3×3×2×10×10×2
		// gives 36000.
		System.out.format("Maximum number of verbal combinations is %d.\n",
				plen*nlen*vlen*tlen*klen*slen);

		if (debugHTML) {
			sb.append("<h3>Verbs</h3>\n<table border='1' style='border-collapse:collapse;'>\n");
			sb.append("<tr>\n\t<th>Description</th>\n\t<th>Constraints</th></tr>\n");
		} else {
			sb.append("<h3>Verbs</h3>\n<table border='1' style='border-collapse:collapse;'>\n");
			sb.append("<tr>\n\t<th>#.p.n.v.t.cl.cnj</th>\n\t<th>Description</th>\n\t<th>SL</th>\n\t<th>SH</th>\n\t<th>UH</th>\n</tr>\n");
		}

		// Conjugation is the outermost loop and number the innermost.
		for(int s = 0; s < slen; s++)	 	  // conjugation
			for(int t = 0; t < tlen; t++)     // tense 
				for(int k = 0; k < klen; k++)     // class
					for(int v = 0; v < vlen; v++)	  // voice
						for(int p = 0; p < plen; p++) // person
							for(int n = 0; n < nlen; n++) {	  // number

								if (legal == 484) {
									legal = 484;
								}

								++debug;
								if (debug == 9836) {
									debug = 9836;
								}
								++totalVerbs;
								GrammarType gtPerson = person.get(p);
								GrammarType gtNumber = number.get(n);
								GrammarType gtVoice = voice.get(v);
								GrammarType gtTense = tense.get(t);
								GrammarType gtKlass = klass.get(k);
								GrammarType gtSecConj = conjugation.get(s);
								// Constraint lookups index this array through nameMap, so this
								// order (conjugation, tense, class, voice, person, number) must
								// match Constraint.nameMapWithClass.
								GrammarType [] gts = new GrammarType [] {
										gtSecConj,
										gtTense,
										gtKlass,
										gtVoice,
										gtPerson,
										gtNumber
								};
								// test for violation of constraints.
								Hashtable<String, Integer> nameMap = Constraint.nameMapWithClass;
								abbreviations = abbreviationsWithClass;
								boolean [] constraints = testVerbConstraint(gts,nameMap);
								String errorMessage = null;
								// errorMessage keeps the description from the with-class attempt;
								// it is the text written if the retry also fails.
								if ((errorMessage = constraintsSatisfied(constraints,gts)) != null) {
									// A failing element with no constraint attribute can only be a
									// class element, since others pass when they lack one. The
									// retry happens only if every failure is of that kind: with
									// results true, true, false, true, true, true and gts[2] being
									// the class element, the combination is tried again.
									int i = 0;
									boolean tryWithoutClass = true;
									for(boolean c : constraints) {
										if (c)
											++i;
										else if (gts[i].attributes.get("constraint") != null) {
											tryWithoutClass = false;
											break;
										} else
											++i;
									}
									if (tryWithoutClass) {
										// again, without class:
										gts = new GrammarType [] {
												gtSecConj,
												gtTense,
												gtVoice,
												gtPerson,
												gtNumber
										};
										nameMap = Constraint.nameMapWithoutClass;
										abbreviations = abbreviationsWithoutClass;
										constraints = testVerbConstraint(gts,nameMap);
										if (constraintsSatisfied(constraints,gts) != null) {
											writeError(errorMessage);
											++constraintFailed;
											continue;
										}
									} else {
										// A failed constraint of an element's own rejects the
										// combination at once, with no retry.
										writeError(errorMessage);
										++constraintFailed;
										continue;
									}
								}

								// By this point every entry in constraints is true, so the name
								// lists every element in gts; after a retry the class name is
								// absent.
								String name = getName(constraints,gts);
								// Duplicate checks come after the constraint checks, so a rejected
								// combination never enters exists.
								if (exists.get(name) != null) {
									++duplicates;
									String msg = String.format("duplicate: %s\n", name);
									writeError(msg);
									continue;
								}
								exists.put(name,true);
								++legal;

								String debugInfo = getDebugInfo(legal, gts,abbreviations);
								if (debugHTML) {
									sb.append(String.format("<tr>\n\t<td>%d. %s</td>\n",79+legal, name));
								} else
									sb.append(String.format("<tr>\n\t<td>%s</td>\n\t<td>%s</td>\n",debugInfo, name));

								if (debugHTML)
									sb.append(String.format("\t<td>%s</td>\n</tr>\n", getConstraints(gts)));
								else {
									sb.append(String.format("\t<td>"));
									// All six values are passed even after a retry; nameMap makes
									// fixup hide the ones not in the current combination.
									formatVerbSL(sb,
											gtPerson.value.get("SL"),
											gtNumber.value.get("SL"),
											gtVoice.value.get("SL"),
											gtTense.value.get("SL"),
											gtKlass.value.get("SL"),
											gtSecConj.value.get("SL"),
											nameMap);
									sb.append("</td>\n\t<td>");
									formatVerbSH(sb,
											gtPerson.value.get("SH"),
											gtNumber.value.get("SH"),
											gtVoice.value.get("SH"),
											gtTense.value.get("SH"),
											gtKlass.value.get("SH"),
											gtSecConj.value.get("SH"),
											nameMap);
									sb.append("</td>\n\t<td>");
									formatVerbUH(sb,
											gtPerson.value.get("UH"),
											gtNumber.value.get("UH"),
											gtVoice.value.get("UH"),
											gtTense.value.get("UH"),
											gtKlass.value.get("UH"),
											gtSecConj.value.get("UH"),
											nameMap);
									sb.append("</td>\n</tr>\n");
								}

							}
		sb.append("</table>\n");

		return sb.toString();
	}
		
	private static void formatNominalSL(StringBuilder sb, String gender, String kase, String number) {
		
		// No separators: values a, b, c give "abc".
		sb.append(String.format("%s%s%s",gender, kase, number));
	}
	
	private static void formatNominalSH(StringBuilder sb, String gender, String kase, String number) {
		
		// The order here is case, number, gender, unlike the gender-case-number order of SL.
		sb.append(String.format("%s %s %s",
				kase, // "case" is a Java keyword, hence "kase".
				number,
				gender));
	}
	
	private static void formatNominalUH(StringBuilder sb, String gender, String kase, String number) {
		
		// Values a, b, c give "{a}{b;c}" before any deva conversion.
		String s = String.format("{%s}{%s;%s}",
				gender,
				kase, number);
		if (showUHTagsInDevanagari) {
			s = Utils.convertWithPassThrough(s,"slp1","deva");
		}
		sb.append(s);
	}
	
	/*
	 * Returns "" for a class and "[n/a]" for any other type that is not part of the name map,
	 * otherwise the value, or "?" if it is missing.
	 */
	private static String fixup(String type, Hashtable<String,Integer> nameMap, String value) {

		Integer idx = nameMap.get(type);
		if (idx == null)
			if (type.equals("class"))
				return "";
			else
				return "[n/a]";
		// The decision rests only on whether the type is present in nameMap, so a class value is
		// hidden whenever the map has no class entry.
		return value == null ? "?" : value;
	}
	
	private static void formatVerbSL( StringBuilder sb, 
			String person, String number, String voice, String tense, String klass, String conjugation,
			Hashtable<String,Integer> nameMap) {

		// A non-empty class is bracketed and joined to the tense with no space. For example, A, T,
		// K, V, P, N give "A T[K] VPN", with voice, person and number run together.
		String s = fixup("class",nameMap,klass);
		if (s.length() != 0)
			s = String.format("[%s]",s);
		String form = String.format("%s %s%s %s%s%s",
				fixup("conjugation",nameMap,conjugation),
				fixup("tense",nameMap,tense),
				s,
				fixup("voice",nameMap,voice),
				fixup("person",nameMap,person),
				fixup("number",nameMap,number));
		// Trimming removes the space left by an empty first or last part; replaceAll then
		// collapses each pair of spaces to one in a single pass.
		form = form.trim().replaceAll("  ", " ");
		sb.append(form);
	}

	private static void formatVerbSH(StringBuilder sb, 
			String person, String number, String voice, String tense, String klass, String conjugation,
			Hashtable<String,Integer> nameMap) {

		// Unlike SL, the class carries its own leading space, and number comes before person. The
		// same values give "A T [K] V N P".
		String s = fixup("class",nameMap,klass);
		if (s.length() != 0)
			s = String.format(" [%s]",s);
		else
			s = "";
		String form = String.format("%s %s%s %s %s %s",
				fixup("conjugation",nameMap,conjugation),
				fixup("tense",nameMap,tense),
				s,
				fixup("voice",nameMap,voice),
				fixup("number",nameMap,number),
				fixup("person",nameMap,person));
		form = form.trim().replaceAll("  ", " ");
		sb.append(form);
	}
	
	/*
	 * The UH voice value holds two space-separated parts, which go to different slots of the tag.
	 */
	private static void formatVerbUH(StringBuilder sb, 
			String person, String number, String voice, String tense, String klass, String conjugation,
			Hashtable<String,Integer> nameMap) {

		String [] voiceparts = null;
		// The voice value must split into at least two whitespace-separated parts; when voice is
		// not in nameMap, both slots get "n/a".
		if (nameMap.get("voice") != null)
			voiceparts = voice.split("\\s+");
		else
			voiceparts = new String [] {"n/a","n/a"};
		// For example, voice "X Y", tense T, person P, number N, class K and conjugation C give
		// "{X;T;P;N;Y;K;#;C}"; with no class in nameMap, the class slot is empty:
		// "{X;T;P;N;Y;;#;C}".
		String form = String.format("{%s;%s;%s;%s;%s;%s;#;%s}",
				voiceparts[0],
				fixup("tense",nameMap,tense),
				fixup("person",nameMap,person),
				fixup("number",nameMap,number),
				voiceparts[1],
				fixup("class",nameMap,klass),
				fixup("conjugation",nameMap,conjugation));
		form = form.trim();
		if (showUHTagsInDevanagari) {
			form = Utils.convertWithPassThrough(form,"slp1","deva");
		}
		sb.append(form);
	}
	
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		// For example, parent "tense" and name "x" start the text with "<type name='tense.x'>";
		// the other attributes follow as [key:value] in Hashtable order.
		sb.append(String.format("<type name='%s.%s'>",parent,attributes.get("name")));


		for(Enumeration<String> en = attributes.keys(); en.hasMoreElements(); ) {
			String key = en.nextElement();
			if (key.equals("name"))
				continue;
			sb.append(String.format("[%s:%s]", key, attributes.get(key)));
		}
		return sb.toString();
	}
}
