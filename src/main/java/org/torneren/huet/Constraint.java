package org.torneren.huet;

import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.Regex;

public class Constraint {

	private static Regex re = new Regex("", "^(.*)\\.(.*)=(.*)$");

	static Hashtable<String, Integer> nameMapWithClass = new Hashtable<String, Integer>();
	static Hashtable<String, Integer> nameMapWithoutClass = new Hashtable<String, Integer>();
	static {
		nameMapWithClass.put("conjugation", 0);
		nameMapWithClass.put("tense", 1);
		nameMapWithClass.put("class", 2);
		nameMapWithClass.put("voice", 3);
		nameMapWithClass.put("person", 4);
		nameMapWithClass.put("number", 5);
		nameMapWithoutClass.put("conjugation", 0);
		nameMapWithoutClass.put("tense", 1);
		nameMapWithoutClass.put("voice", 2);
		nameMapWithoutClass.put("person", 3);
		nameMapWithoutClass.put("number", 4);
	}
	
	public ArrayList<ConstraintInfo> constraintInfo = new ArrayList<ConstraintInfo>();
	
	/**
	 * Constraints look like this:
	 * verb.class=5 + verb.number=plural
	 * 
	 * @param constraints one or more element.attribute=value constraints joined by '+'
	 * @param gts the grammar types indexed through nameMap
	 * @param nameMap maps element names to indexes into gts
	 */
	public Constraint(String constraints, GrammarType[] gts, Hashtable<String, Integer> nameMap) {
		constraints = constraints.replaceAll("\\s+", "");
		String [] list = constraints.split("\\+");
		if (list.length > 1)
			constraints = null; // TODO: concatenate constraints, so that more than one can be used
		for (String constraint : list) {
			re.reset(constraint);
			if (re.find()) {
				ConstraintInfo ci = new ConstraintInfo();
				constraintInfo.add(ci);
				ci.elementName = re.getGroup(1);
				if (nameMap.get(ci.elementName) != null) {
					ci.attribute = re.getGroup(2);
					Integer idx = nameMap.get(ci.elementName);
					if (gts[idx].attributes.get(ci.attribute) == null) {
						System.out.println(String.format("Element %s does not have an attribute %s", re.getGroup(1), re.getGroup(2)));
						return;
					}
					ci.value = re.getGroup(3);
					// TODO: verify that idx is in numeric range, and there is a value, that it is numeric (where it matters)
				}
				else { // unknown element name
					if (gts.length == 6) {
						System.out.println(String.format("Illegal constraint: %s\n", constraint));
					}
				}
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (ConstraintInfo ci : constraintInfo) {
			sb.append(delim);
			sb.append(ci.toString());
			delim = " + ";
		}
		return sb.toString();
	}
}
