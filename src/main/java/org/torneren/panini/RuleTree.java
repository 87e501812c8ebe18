package org.torneren.panini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.StackEntry;

/**
 * <p>
 * Handles the translation of Paninization rules from XML to their JavaScript
 * equivalents. In other words, it translates from the XML used by the
 * Sanskrit Reader to the JavaScript used by this implementation.
 * </p>
 */

public class RuleTree {
	/**
	 * This captures the type name from a generated checkpoint line such as type:"pUrva".
	 */
	private static Regex reCheckpoint = new Regex("", "type:\"([a-zA-Z]+)\"");
	/**
	 * Maps each element name to its translation kinds. Only the first kind selects the branch in
	 * toString, and an unknown name is an error.
	 */
	private final static Hashtable<String, String[]> elementTypes = new Hashtable<String, String[]>();
	/**
	 * Test elements listed here also emit a checkpoint action that carries the source line number.
	 */
	private final static Hashtable<String, Boolean> isCheckpoint = new Hashtable<String, Boolean>();
	/**
	 * System attributes such as flags are not treated as attribute tests or modifications. They
	 * are excluded from the attribute counts.
	 */
	private final static Hashtable<String, Boolean> systemAttribute = new Hashtable<String, Boolean>();
	/**
	 * These are copied, in this order, onto a trigger action when present.
	 */
	private static final String[] triggerAttributes = { "n", "rule", "fromRule", "toRule",
				"source", "class", "value", "pname", "pvalue" };
	private static final String[] integrateAttributes = { "name", "location",
			"rule" };
	/**
	 * Re-indents a generated JavaScript file in place, adding a comment that
	 * names the type of each checkpoint.
	 * 
	 * @param filename
	 *            the JavaScript file to reformat
	 * @throws Exception
	 *             if the file cannot be read or written
	 */
	public static void prettyPrint(String filename) throws Exception {		
		BufferedReader br = IOAssistance.openReader(filename);
		// The temporary name is derived by replacing ".js", so the input name is expected to
		// contain it.
		String tempfile = filename.replace(".js", ".temp.js");
		BufferedWriter bw = IOAssistance.openWriter(tempfile);
 		String line;
		int lineNumber = 0;
		int implementationLine = -1;
		boolean endgroupIsLast = false;
		int indent = 0;
		while ((line = br.readLine()) != null) {
			lineNumber++;
			// handle outdent lines first
			if (line.contains("action:\"endgroup\"")) {
				indent--;
			} else if (line.contains("endop")) {
				indent--;
			} else if (line.equals("]}")) {
				if (implementationLine != -1){
					indent--;
					implementationLine = -1;
				} else {
					System.out.println("why?");
				}
			}
			// A blank line is inserted between a closing group line and the group line that
			// directly follows it.
			if (endgroupIsLast && line.contains("\"group")) {
				bw.write("\n");
			}
			bw.write(margin(indent));
			bw.write(line);			
			// Opening lines are indented after being written, so only the lines that follow them
			// move right.
			if (line.startsWith("implementation")) {							
				implementationLine = lineNumber;
				indent++;
			} else if (line.contains("action:\"group\"")) {
				indent++;
			} else if (line.contains("startop")){
				indent++;
			} else if (line.contains("checkpoint")){
				// add a comment
				reCheckpoint.reset(line);
				if (reCheckpoint.find()) {
					bw.write(String.format(" // %s", reCheckpoint.getGroup(1)));
				} else {
					System.out.println("Why not?");
				}
			}
			bw.write("\n");
			// This is recorded after the line is written so that the check above applies to the
			// next line.
			endgroupIsLast = line.contains("endgroup");
		}
		bw.close();
		br.close();
		// The original file is replaced by the temporary one only after both streams are closed.
		File f = new File(filename);
		f.delete();
		File f2 = new File(tempfile);
		f2.renameTo(f);
	}
	
	/**
	 * The indent n must stay between -1 and 22. At n = 0 the margin is one space, and at n = 22 it
	 * is the whole 23-space string.
	 */
	private static String margin(int n){
		return "                       ".substring(0, n+1);
	}
	
	static {
		elementTypes.put("AdeSa", new String[] { "AdeSa" });
		elementTypes.put("and", new String[] { "boolean" });
		elementTypes.put("arTa", new String[] { "test" });
		elementTypes.put("atideSa", new String[] { "atideSa" });
		elementTypes.put("attribute", new String[] { "attribute" });
		elementTypes.put("avayava", new String[] { "test" });
		elementTypes.put("avayavin", new String[] { "test" });
		elementTypes.put("body", new String[] { "container" });
		elementTypes.put("buildTable", new String[] { "buildTable" });
		elementTypes.put("case", new String[] { "container" });
		elementTypes.put("cases", new String[] { "container" });
		elementTypes.put("constant", new String[] { "ignore" });
		elementTypes.put("constants", new String[] { "container" });
		elementTypes.put("constraint", new String[] { "test" });
		elementTypes.put("cooccur", new String[] { "test", "container" });
		elementTypes.put("div", new String[] { "container" });
		elementTypes.put("ekapUrvapara", new String[] { "ekapUrvapara" });
		elementTypes.put("grammar", new String[] { "container" });
		elementTypes.put("input", new String[] { "ignore" });
		elementTypes.put("integrate", new String[] { "integrate" });
		elementTypes.put("algorithm", new String[] { "container" });
		elementTypes.put("javascript", new String[] { "container" });
		elementTypes.put("message", new String[] { "message" });
		elementTypes.put("modifyPhone", new String[] { "modifyPhone" });
		elementTypes.put("not", new String[] { "boolean" });
		elementTypes.put("or", new String[] { "boolean" });
		elementTypes.put("otherwise", new String[] { "otherwise" });
		elementTypes.put("output", new String[] { "ignore" });
		elementTypes.put("path", new String[] { "container" });
		elementTypes.put("pUrva", new String[] { "test" });
		elementTypes.put("para", new String[] { "test" });
		elementTypes.put("param", new String[] { "param" });
		elementTypes.put("params", new String[] { "container" });
		elementTypes.put("call", new String[] { "call" });
		elementTypes.put("purpose", new String[] { "ignore" });
		elementTypes.put("rule", new String[] { "rule" });
		elementTypes.put("rules", new String[] { "container" });
		elementTypes.put("ruleset", new String[] { "ruleset" });
		elementTypes.put("rulesets", new String[] { "container" });
		elementTypes.put("trigger", new String[] { "trigger" });
		elementTypes.put("triggers", new String[] { "triggers" });
		elementTypes.put("sTAnin", new String[] { "test" });
		elementTypes.put("scratchpad", new String[] { "container" });
		elementTypes.put("scope", new String[] { "error" });
		elementTypes.put("select", new String[] { "ignore" });
		elementTypes.put("status", new String[] { "status" });
		elementTypes.put("try", new String[] { "try" });
		elementTypes.put("uddeSya", new String[] { "test" });

		isCheckpoint.put("pUrva", Boolean.TRUE);
		isCheckpoint.put("avayavin", Boolean.TRUE);
		isCheckpoint.put("uddeSya", Boolean.TRUE);
		isCheckpoint.put("sTAnin", Boolean.TRUE);
		isCheckpoint.put("para", Boolean.TRUE);
		
		systemAttribute.put("flags", Boolean.TRUE);
	}
	
	private static Regex reProperties = new Regex("", "([^\\[]*)(?:\\[(.*)\\])?");
	
	/**
	 * the parent node in the KSReader rule tree.
	 */
	RuleTree parent;

	/**
	 * the KSReader element represented by this node in the rule tree.
	 */
	StackEntry node;

	/**
	 * the children of this node in the KSReader rule tree.
	 */
	ArrayList<RuleTree> children = new ArrayList<RuleTree>();


	/**
	 * Builds a ruleTree object, a representation of the rules that will be used
	 * in the program. This only sets up the member variables.
	 * 
	 * @param node
	 *            the StackEntry object representing the root of the tree.
	 */
	public RuleTree(StackEntry node) {
		this.node = node;
	}

	/**
	 * Generates the JavaScript code for this node of the rule tree and,
	 * recursively, for its children, appending it to the given builder.
	 * 
	 * @param sb
	 *            the StringBuilder to which any JavaScript code is written
	 * @param ruleDelim
	 *            a delimiter placed between this rule and the previous one (if
	 *            any)
	 * @param actionDelim
	 *            a delimiter placed between a parent and its child
	 * @throws Exception
	 *             many exceptions can occur; a primary motivation is checking
	 *             for inconsistencies in the original XML.
	 */
	public void toString(StringBuilder sb, String ruleDelim, String actionDelim)
			throws Exception {
		if (node.lineNumber == 3865){
			node.lineNumber = 3865;
		}
		// Every node must have a registered element name, otherwise translation stops here.
		String[] types = elementTypes.get(node.qName);
		if (types == null) {
			throw new Exception(String.format(
					"Element type of %s unknown.\n", node.qName));
		}
		String startType = types[0];
		if (startType.equals("AdeSa")) {
			// An AdeSa element has three forms. Without attributes, every child must be an
			// attribute element. With "execute", it takes only param children and no other
			// attribute. Otherwise, its attributes are written as modifications and its children
			// are then recursed.
			if (node.atthash == null) {
				if (children.size() > 0) {
					for (RuleTree attribute : children) {
						if (!attribute.node.qName.equals("attribute")) {
							throw new Exception(
									"Expecting an <attribute> element");
						}
						attribute.writeModifications(sb, actionDelim);
						// After the first modification, later ones are separated by a comma.
						actionDelim = ", ";
					}
				} else {
					throw new Exception(
							"AdeSa element must have at least one attribute");
				}
			} else if (node.atthash.get("execute") != null) {
				// emit an execute action
				// check the parameters
				for (RuleTree param : children) {
					if (!param.node.qName.equals("param")) {
						throw new Exception("Expecting param element");
					}
				}
				if (node.atthash.size() > 1) {
					throw new Exception(
							"If AdeSa has an execute attribute, then it can't have any other attribtes.");
				}
				sb.append(String
						.format("%s{action:\"execute\", name:\"%s\", parameters:[",
								actionDelim, node.atthash.get("execute")));
				String paramDelim = "";
				for (RuleTree param : children) {
					String type = param.node.atthash == null ? null : param.node.atthash.get("type");
					if (type == null) {
						type = "attribute";
					}
					sb.append(String
							.format("%s{type:\"%s\", value:\"%s\"}", paramDelim,
									type, param.node.content));
					paramDelim = ", ";
				}
				sb.append("]}");
			} else {
				writeModifications(sb, actionDelim);
				for (RuleTree rt : children) {
					rt.toString(sb, ruleDelim, actionDelim);
				}
			}			
		} else if (startType.equals("try")) {
			sb.append(String.format("%s{action:\"group\", type:\"try\"",
					actionDelim));
			actionDelim = ",\n";
			// Parameters become part of the try group header, so the header is closed only after
			// them.
			int first = getParameters(sb, ruleDelim, actionDelim);
			sb.append("}");
			//
			// now handle the other elements, skipping the ones already started
			// with params
			//
			int len = children.size();
			for (int i = first; i < len; i++) {
				RuleTree rt = children.get(i);
				rt.toString(sb, ruleDelim, actionDelim);
				actionDelim = ",\n";
			}
			sb.append(String.format(
					"%s{action:\"endgroup\", type:\"try\"}", actionDelim));
		} else if (startType.equals("otherwise")) {
			// just recurse
			for (RuleTree rt : children) {
				rt.toString(sb, ruleDelim, actionDelim);
			}
		} else if (startType.equals("atideSa")) {
			// At least the target child and one scope child are required, so the later
			// single-child check cannot be reached.
			if (children.size() < 2) {
				throw new Exception("atideSa has too few children.");
			}
			String phone = null;
			if (node.atthash == null) {
				throw new Exception("The atideSa has no elements");
			}
			ArrayList<String> klasses = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			for (Enumeration<String> en = node.atthash.keys(); en
					.hasMoreElements();) {
				String attname = en.nextElement();				
				// phone is carried separately. Every other attribute becomes a class/value pair in
				// fromAttributes.
				if (attname.equals("phone")) {
					phone = DerivationState.fixup(node.atthash.get(attname));
				} else {
					klasses.add(attname);
					values.add(node.atthash.get(attname));
				}
			}				
			String fromAttributes = makeAttributeArray(klasses, values);
			sb.append(String.format(
					"%s{action:\"atideSa\", fromAttributes:%s", actionDelim,
					fromAttributes));
			if (phone != null) {
				sb.append(String.format(", phone:\"%s\"", phone));
			}
			
			RuleTree rt = children.get(0);			
			klasses.clear();
			values.clear();
			// The target is either a single attribute element or an "or" of elements, each of
			// which contributes its single attribute.
			if (rt.node.qName.equals("or")) {
				for (RuleTree ort:children.get(0).children){
					if ((ort.node.atthash != null) && (ort.node.atthash.size()<=1)){
						String attname = (String) ort.node.atthash.keySet().toArray()[0];
						klasses.add(attname);
						values.add(ort.node.atthash.get(attname));
					} else {
						throw new Exception("Unexpected attribute in or of atideSa");
					}
				}
			} else if (rt.node.qName.equals("attribute")){
				String to = (String)rt.node.atthash.keySet().toArray()[0];
				klasses.add(to);
				values.add(rt.node.atthash.get(to));	
			} else {
				throw new Exception(
						"First child of atideSa must be an attribute element.");
			}
			// same for the toAttributes array
			sb.append(String.format(", toAttributes:%s}",
					makeAttributeArray(klasses, values)));

			// now do each scope
			int len = children.size();
			if (len == 1) {
				throw new Exception("atideSa needs at least one scope child");
			}
			String delim = "";
			sb.append(", scopes:[");
			// Child 0 is the target, so the scopes start at index 1. "to" is optional on each
			// scope.
			for (int i = 1; i < len; i++) {
				rt = children.get(i);
				if (rt.node.atthash == null) {
					throw new Exception("scope element has no attributes");
				}
				String from = rt.node.atthash.get("from");
				String to = rt.node.atthash.get("to");
				sb.append(String.format("%s{from:\"%s\"", delim, from));
				delim = ", ";
				if (to != null) {
					sb.append(String.format(", to:\"%s\"", to));
				}
				sb.append("}");
			}
			sb.append("]}");
		} else if (startType.equals("ekapUrvapara")) {
			sb
					.append(String
							.format("%s{action:\"ekapUrvapara\", n:\"%s\", sTAnin1:\"%s\", sTAnin2:\"%s\"}",
									actionDelim, node.atthash.get("n"),
									node.atthash.get("sTAnin1"), node.atthash
											.get("sTAnin2")));
		} else if (startType.equals("boolean")) {
			sb.append(String.format(
					"%s{action:\"group\", type:\"boolean\", op:\"%s\"}",
					actionDelim, node.qName));
			actionDelim = ",\n";
			// Each operand is wrapped in startop/endop, so the reader can tell where one operand
			// of the boolean ends and the next begins.
			for (RuleTree rt : children) {
				sb.append(String.format("%s{action:\"startop\"}", actionDelim));
				rt.toString(sb, ruleDelim, actionDelim);
				sb.append(String.format("%s{action:\"endop\"}", actionDelim));
				actionDelim = ",\n";
			}
			sb.append(String
					.format("%s{action:\"endgroup\", type:\"boolean\", op:\"%s\"}",
							actionDelim, node.qName));
		} else if (startType.equals("test")) {
			// The checkpoint is written before the test attributes and carries the source line of
			// the element.
			if (isCheckpoint.get(node.qName) != null){
				sb.append(String.format(
						"%s{action:\"checkpoint\", type:\"%s\", line:\"%d\"", actionDelim, node.qName, node.lineNumber));
				if (node.atthash != null){
					String flags = node.atthash.get("flags");
					if (flags != null){
						sb.append(String.format(", flags:\"%s\"", flags));
					}
				}
				sb.append("}");
				actionDelim = ",\n";
			}
			// arTa tests are bracketed by start and end markers that carry the same line number,
			// so the two can be paired.
			if (node.qName.equals("arTa")){
				sb.append(String.format(
						"%s{action:\"arTaStart\", at:\"%d\"}", actionDelim, node.lineNumber));
				actionDelim = ",\n";
			}
			writeTests(sb, actionDelim);
			actionDelim = ",\n";
			for (RuleTree rt : children) {
				rt.toString(sb, ruleDelim, actionDelim);
			}
			if (node.qName.equals("arTa")){
				sb.append(String.format(
						"%s{action:\"arTaEnd\", at:\"%d\"}", actionDelim, node.lineNumber));
			}
		} else if (startType.equals("buildTable")) {
			sb.append(String
					.format(
							"%s{action:\"group\", type:\"buildTable\", name:\"%s\", input:[",
							actionDelim, node.atthash.get("name")));
			// first do the input elements
			int len = children.size();
			int firstAction = 0;
			String inputDelim = "";
			// Leading input children form the input list. The first non-input child and everything
			// after it are translated as actions. If all children are inputs, firstAction stays 0
			// and the input children are revisited. These produce no output because input is
			// mapped to ignore.
			for (int i = 0; i < len; i++) {
				RuleTree rt = children.get(i);
				if (rt.node.qName.equals("input")) {
					if (rt.node.atthash == null) {
						throw new Exception("input element has no attributes");
					}
					sb.append(String.format("%s\"%s\"", inputDelim, rt.node.atthash
							.get("from")));
					inputDelim = ", ";
				} else {
					firstAction = i;
					break;
				}
			}
			sb.append("]}");
			for (int i = firstAction; i < len; i++) {
				RuleTree rt = children.get(i);
				rt.toString(sb, ruleDelim, ",\n");
			}
			sb
					.append(",\n{action:\"endgroup\", type:\"buildTable\"}");
		} else if (startType.equals("container")) {
			sb.append(String.format("%s{action:\"group\", type:\"%s\"",
					actionDelim, node.qName));
			actionDelim = ",\n";
			if (node.atthash != null) {
				for (Enumeration<String> en = node.atthash.keys(); en
						.hasMoreElements();) {
					String attname = en.nextElement();
					String attvalue = node.atthash.get(attname);
					sb.append(String.format(", %s:\"%s\"", attname, attvalue));
				}
			}
			sb.append("}");
			for (RuleTree rt : children) {
				rt.toString(sb, ruleDelim, actionDelim);
			}
			sb.append(String.format("%s{action:\"endgroup\", type:\"%s\"}",
					actionDelim, node.qName));
		} else if (startType.equals("attribute")) {
			// Child elements are folded into atthash first, so both writers below see one flat
			// attribute set.
			mergeAttributeChildren();
			// Under AdeSa an attribute is a modification, and anywhere else it is a test.
			if (parent.node.qName.equals("AdeSa")) {
				writeModifications(sb, actionDelim);
			} else {
				writeTests(sb, actionDelim);
			}
		} else if (startType.equals("ignore")) {
			// do nothing
		} else if (startType.equals("ignore")) {
			// do nothing
		} else if (startType.equals("integrate")) {
			sb.append(String.format("%s{action:\"integrate\"", actionDelim));
			for (String att : integrateAttributes) {
				String value = node.atthash.get(att);
				if (value != null) {
					sb.append(String.format(", %s:\"%s\"", att, value));
				}
			}
			sb.append("}");
		} else if (startType.equals("message")) {
			sb.append(String.format("%s{action:\"message\"", actionDelim));
			actionDelim = ",\n";
			if (node.atthash == null) {
				throw new Exception(
						"message elements has no attributes");
			}
			String type = node.atthash.get("type");
			if (type == null) {
				type = "unknown";
			}
			sb.append(String.format(", type:\"%s\"", type));
			// When both name and rule are present, only name is emitted.
			String name = node.atthash.get("name");
			if (name != null) {
				sb.append(String.format(", name:\"%s\"", name));
			} else {
				String rule = node.atthash.get("rule");
				if (rule != null) {
					sb.append(String.format(", rule:\"%s\"", rule));
				}
			}
			if (!children.isEmpty()) {
				sb.append(", parameters:[");
				String delim = "";
				for (RuleTree rt : children) {
					String ptype = "attribute";
					if (rt.node.atthash != null) {
						ptype = rt.node.atthash.get("type");
						if (ptype == null) {
							ptype = "attribute";
						}
					}
					sb.append(String.format(
							"%s{type:\"%s\", value:\"%s\"}", delim, ptype,
							rt.node.content));
					delim = ", ";
				}
				sb.append("]");
			}

			sb.append("}");
		} else if (startType.equals("modifyPhone")) {
			// modifyPhone is accepted only directly inside a triggers element.
			if ((parent != null) && ((parent.node.qName.equals("triggers")))) {
				sb.append(String.format("%s{action:\"trigger\", type:\"modifyPhone\"}",
						actionDelim));
			} else {
				throw new Exception("Misplaced modifyPhone");
			}
		} else if (startType.equals("error")) {
			System.out.format("Why %s\n", node.qName);
		} else if (startType.equals("call")) {
			sb.append(String.format("%s{action:\"call\"", actionDelim));
			String rule = node.atthash.get("rule");
			if (rule != null) {
				sb.append(String.format(", rule:\"%s\"", rule));
			}
			String ruleset = node.atthash.get("ruleset");
			if (ruleset != null) {
				sb.append(String.format(", ruleset:\"%s\"", ruleset));
			}
			sb.append("}");
		} else if (startType.equals("rule")) {
			// Rules whose "s" attribute is "function" are written as function objects. All other
			// rules are written as numbered rules, with an implementation list only when they have
			// children.
			if ("function".equals(node.atthash.get("s"))) {
				handleFunction(sb, ruleDelim, actionDelim);
			} else {
				sb.append(String.format("%s{ruleNumber:\"%s\"", ruleDelim,
						node.atthash.get("n")));
				if (!children.isEmpty()) {
					int first = getParameters(sb, ruleDelim, actionDelim);
					sb.append(",\nimplementation:[\n");
					actionDelim = "";
					int len = children.size();
					for (int i = first; i < len; i++) {
						RuleTree rt = children.get(i);
						rt.toString(sb, ruleDelim, actionDelim);
						actionDelim = ",\n";
					}
					sb.append("\n]}");
				} else {
					sb.append("}");
				}
			}
		} else if (startType.equals("ruleset")) {
			sb.append(String.format(
					"%s{action:\"ruleset\", name:\"%s\"}", actionDelim,
					node.atthash.get("name")));
		} else if (startType.equals("trigger")) {
			sb.append(String.format("%s{action:\"trigger\"", actionDelim));
			actionDelim = ",\n";
			String action = node.atthash.get("action");
			if (action == null) {
				action = "addAttribute";
			}
			sb.append(String.format(", type:\"%s\"", action));
			for (String att : triggerAttributes) {
				String value = node.atthash.get(att);
				if (value != null) {
					sb.append(String.format(", %s:\"%s\"", att, value));
				}
			}
			sb.append("}");
			//
			// inside <cases>, the trigger's children are translated as well
			//
			if (parent.node.qName.equals("cases")) {
				for (RuleTree rt : children) {
					rt.toString(sb, ruleDelim, actionDelim);
				}
			}			
		} else if (startType.equals("triggers")) {
			sb.append(String.format(
					"%s{action:\"group\", type:\"%s\"", actionDelim, node.qName));
			actionDelim = ",\n";
			if ((node.atthash != null) && (node.atthash.get("except") != null)) {
				sb.append(String.format(", except:\"yes\"", actionDelim));
			}
			sb.append("}");
			for (RuleTree rt : children) {				
				// A triggers group may contain only trigger and modifyPhone elements.
				if (!rt.node.qName.equals("trigger") && !rt.node.qName.equals("modifyPhone")) {
					throw new Exception(String.format(
							"Illegal child of triggers element: %s", rt.node.qName));
				}
				rt.toString(sb, ruleDelim, actionDelim);
			}
			sb.append(String.format(
					"%s{action:\"endgroup\", type:\"%s\"}", actionDelim, node.qName));
		} else if (startType.equals("status")) {
			sb.append(String.format(
					"%s{action:\"setstatus\", value:\"%s\"} ", actionDelim,
					node.atthash.get("keep")));
		} else {
			throw new Exception("Unknown startType");
		}
	}

	/**
	 * Creates an "array" of "attribute objects" from the class and value for an
	 * attribute. This basically converts the XML, which for an attribute might
	 * look like <attribute class="foo" value="bar"/> to a JavaScript array
	 * [{class:"foo", value:"bar"}]. Note that an array is returned in this
	 * example, even though we showed just one element inside the array. But, an
	 * element in the XML can have multiple attributes that are collapsed into
	 * the "array" that is being returned.
	 * 
	 * @param klasses
	 *            the classes for each attribute (or href of <attribute>
	 *            elements)
	 * @param values
	 *            the corresponding values for each attribute (or content of
	 *            element)
	 * @return a JavaScript array of JavaScript objects
	 */
	private String makeAttributeArray(ArrayList<String> klasses,
			ArrayList<String> values) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int len = klasses.size();
		String delim = "";
		for (int i = 0; i < len; i++) {
			// Values pass through DerivationState.fixup before being quoted. For example, class
			// foo with value bar becomes {class:"foo", value:"bar"}.
			sb.append(String.format("%s{class:\"%s\", value:\"%s\"}", delim,
					klasses.get(i), DerivationState.fixup(values.get(i))));
			delim = ", ";
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Performs the translation of a function. Functions in the Sanskrit Reader
	 * are given by rules whose "s" attribute is "function".
	 * 
	 * @param sb
	 *            the StringBuilder to which any JavaScript code is written
	 * @param ruleDelim
	 *            a delimiter placed between this rule and the previous one (if
	 *            any)
	 * @param actionDelim
	 *            a delimiter placed between a parent and its child
	 * @throws Exception
	 *             many exceptions are possible; primarily to check the validity
	 *             of the XML being translated.
	 */
	private void handleFunction(StringBuilder sb, String ruleDelim,
			String actionDelim) throws Exception {
		String name = node.atthash.get("n");
		sb.append(String.format(",\n{func:\"%s\"", name));
		actionDelim = ",\n";
		// OK, a function is all of the rule children
		int first = getParameters(sb, ruleDelim, actionDelim);
		// A function may start with params or with triggers, but triggers are looked for only when
		// no params element came first. The returned index tells where the implementation children
		// begin.
		if (first == 0){
			first = getTriggers(sb, ruleDelim, actionDelim);
		}
		
		sb.append(",\nimplementation:[\n");
		// The delimiter is reset so that the first implementation entry follows the opening "["
		// without a leading comma.
		actionDelim = "";
		int len = children.size();
		for (int i = first; i < len; i++) {
			RuleTree rt = children.get(i);
			rt.toString(sb, ruleDelim, actionDelim);
			actionDelim = ",\n";
		}
		sb.append("\n]}");
	}

	/**
	 * Gets any parameters for any rules that specify parameters. Such
	 * parameters appear as <params> elements as the first child of a rule
	 * element.
	 * 
	 * @param sb
	 *            the StringBuilder to which any JavaScript code is written
	 * @param ruleDelim
	 *            a delimiter placed between this rule and the previous one (if
	 *            any)
	 * @param actionDelim
	 *            a delimiter placed between a parent and its child
	 * @return the index of the first child after the parameters:
	 * 		   0 returned if there aren't any parameters.
	 * 		   1 returned otherwise.
	 * @throws Exception
	 *             many exceptions are possible; primarily to check the validity
	 *             of the XML being translated.
	 */
	private int getParameters(StringBuilder sb, String ruleDelim,
			String actionDelim) throws Exception {
		int first = 0;
		if (children.size() == 0) {
			return 0;
		}
		// Only the first child is examined. A params element anywhere else is translated as an
		// ordinary child.
		if (children.get(0).node.qName.equals("params")) {			
			sb.append(",parameters:[");
			String delim = "";
			ArrayList<RuleTree> parameters = children.get(0).children;
			for (RuleTree rt : parameters) {
				String type = "attribute";
				if (rt.node.atthash != null) {
					type = rt.node.atthash.get("type");
					if (type == null) {
						type = "attribute";
					}
				}
				// Double quotes inside a parameter would end the generated JavaScript string
				// early, so they are removed from the node content itself before writing.
				if (rt.node.content.contains("\"")){
					System.out.format("Illegal \" removed: %s\n", rt.node.content);
					rt.node.content = rt.node.content.replaceAll("\"", "");
				}
				sb.append(String.format(
						"%s{type:\"%s\", value:\"%s\"}", delim, type,
						rt.node.content));
				delim = ", ";
			}
			sb.append("]");
			// Returning 1 makes callers skip child 0, which has already been written as
			// parameters.
			first = 1;
		}
		return first;
	}

	/**
	 * Gets any triggers for functions. Such triggers appear as <triggers>
	 * elements as the first child of a rule element.
	 * 
	 * @param sb
	 *            the StringBuilder to which any JavaScript code is written
	 * @param ruleDelim
	 *            a delimiter placed between this rule and the previous one (if
	 *            any)
	 * @param actionDelim
	 *            a delimiter placed between a parent and its child
	 * @return the index of the first child after the triggers:
	 * 		   1 if the first child is a <triggers> element,
	 * 		   0 otherwise.
	 * @throws Exception
	 *             many exceptions are possible; primarily to check the validity
	 *             of the XML being translated.
	 */
	private int getTriggers(StringBuilder sb, String ruleDelim,
			String actionDelim) throws Exception {
		int first = 0;
		if (children.size() == 0) {
			return 0;
		}
		RuleTree firstChild = children.get(0);
		if (firstChild.node.qName.equals("triggers")) {			
			sb.append(",\ntriggers:[");
			boolean except = ((firstChild.node.atthash != null) && (firstChild.node.atthash.get("except") != null));
			// With "except" set, the marker object comes first and the incoming delimiter is kept,
			// so the first trigger is separated from it. Without it, the first trigger starts the
			// list bare.
			if (except){
				sb.append("{except:true}");
			} else {
				actionDelim = "";
			}
			ArrayList<RuleTree> triggers = firstChild.children;
			for (RuleTree rt : triggers) {
				if (rt.node.qName.equals("trigger")){
					rt.toString(sb, ruleDelim, actionDelim);
					actionDelim = ",\n";
				} else {
					throw new Exception(String.format("<triggers> element has child <%s>", rt.node.qName));
				}
			}
			sb.append("]");
			first = 1;
		}
		return first;
	}
	
	/**
	 * Reports whether value appears among the kinds, comparing by equals.
	 */
	private boolean contains(String[] types, String value){
		boolean rc = false;
		for (String type:types){
			if (type.equals(value)){
				rc = true;
				break;
			}
		}
		return rc;
	}

	/**
	 * Writes modifications to tokens. Modifications appear either as attributes
	 * on an <AdeSa> element or as <attribute> elements (children of <AdeSa>).
	 * 
	 * @param sb
	 *            the StringBuilder to which any JavaScript code is written
	 * @param delim
	 *            a delimiter that appears between children
	 * @throws Exception
	 *             many exceptions are possible; primarily to check the validity
	 *             of the XML being translated.
	 */
	private void writeModifications(StringBuilder sb, String delim)
			throws Exception {
		ArrayList<AttributeDetails> results;
		// Attributes on the element take precedence. Children are used only when the element is an
		// attribute element with no attributes of its own.
		if ((node.atthash != null) && !node.atthash.isEmpty()) {			
			// write them like attributes
			results = createModificationDetails(node.atthash);
		} else {
			if (!node.qName.equals("attribute")) {
				return;
			}
			results = createModificationDetails(children);
		}
		for (AttributeDetails ad : results) {
			sb.append(String.format("%s%s", delim, ad.toString(this)));
			delim = ",\n";
		}
	}
	
	private ArrayList<AttributeDetails> createModificationDetails(ArrayList<RuleTree>children) 
	throws Exception {
		ArrayList<AttributeDetails> result = new ArrayList<AttributeDetails>();
		// All children of one attribute element fill a single detail, so the result always has
		// exactly one entry. Any child name other than class, value, offset or length is rejected.
		AttributeDetails ad = new AttributeDetails();		
		for (RuleTree rt : children) {
			String qName = rt.node.qName;
			String content = rt.node.content;
			if (qName.equals("class")) {
				ad.klass = content;
			} else if (qName.equals("value")) {
				ad.value = content;
			} else if (qName.equals("offset")) {
				ad.setOffset(content);
			} else if (qName.equals("length")) {
				ad.setLength(content);
			} else {
				throw new Exception("Unknown <attribute> attribute");
			}
		}
		result.add(ad);
		return result;
		
	}
	
	private ArrayList<AttributeDetails> createModificationDetails(Hashtable<String,String>h) 
	throws Exception {
		ArrayList<AttributeDetails> results = new ArrayList<AttributeDetails>();
		AttributeDetails ad = null;
		int numAttributes = 0;
		for (Enumeration<String> en = h.keys(); en.hasMoreElements();){
			String att = en.nextElement();
			if (systemAttribute.get(att) == null){
				numAttributes++;
			}
		}
		if (numAttributes > 0){
			// A phone attribute produces its own detail first. The remaining non-system attributes
			// each add one more detail after it.
			String phone = h.get("phone");
			if (phone != null) {
				// just do the phone
				ad = new AttributeDetails();				
				ad.phone = phone;
				results.add(ad);
			}
			String range = h.get("range");
			// Each non-system attribute other than phone and range becomes one detail. The key
			// "attribute" marks a reference, and any other key is used as the class.
			for (Enumeration<String> en = h.keys(); en.hasMoreElements();){
				String attName = en.nextElement();			
				if (attName.equals("phone") 
						|| attName.equals("range") ||
						     (systemAttribute.get(attName) != null)) {
					continue;
				}
				ad = new AttributeDetails();
				results.add(ad);
				boolean isReference = false;
				ad.value = h.get(attName);
				if (attName.equals("attribute")) {
					isReference = true;					
				} else {
					ad.klass = attName;
				}
				reProperties.reset(ad.value);
				if (reProperties.find()){
					ad.value = reProperties.getGroup(1);
					String properties = reProperties.getGroup(2);
					if (properties != null){
						// Properties are written as comma-separated name=value pairs. Each pair
						// needs an "=", because subfields[1] is read unconditionally.
						String[] fields = properties.split(",");
						for (String field:fields){
							String[] subfields = field.split("=");
							ad.properties.add(new PropertyInfo(subfields[0], subfields[1]));
						}
							
					}
				}
				if (isReference) {
					ad.reference = ad.value;
				}
				ad.range = range;
				ad.setOffset(h.get("offset"));
				ad.setLength(h.get("length"));
			}	
		}
		return results;		
	}

	/**
	 * Writes tests. These tests, in JavaScript, come from XML analysis rules
	 * with XML elements such as <cooccur>.
	 * 
	 * @param sb
	 *            the StringBuilder to which any JavaScript code is written
	 * @param delim
	 *            a delimiter that appears between children.
	 * @throws Exception
	 *             many exceptions are possible; primarily to check the validity
	 *             of the XML being translated.
	 */

	private void writeTests(StringBuilder sb, String delim)
			throws Exception {
		// An element with no attributes contributes no tests.
		if ((node.atthash == null) || node.atthash.isEmpty()) {
			return;
		}
		// write them like attributes
		ArrayList<AttributeDetails> results = createAttributeDetails(node.atthash);
		for (AttributeDetails ad : results) {
			sb.append(String.format("%s%s", delim, ad.toString(this)));
			delim = ",\n";
		}
	}

		private ArrayList<AttributeDetails> createAttributeDetails(Hashtable<String,String>h) throws Exception {
		ArrayList<AttributeDetails> results = new ArrayList<AttributeDetails>();
		AttributeDetails ad = null;
		boolean isNegated = false;
		// Keys listed in systemAttribute, such as "flags", are not counted. A hash that holds only
		// system keys therefore yields an empty list.
		int numAttributes = 0;
		for (Enumeration<String> en = h.keys(); en.hasMoreElements();){
			String att = en.nextElement();
			if (systemAttribute.get(att) == null){
				numAttributes++;
			}
		}
		if (numAttributes > 0){
			String phone = h.get("phone");
			String range = h.get("range");
			if (h.get("not") != null) {
				isNegated = true;
			}
			// A phone test stands alone only when phone is the sole non-system attribute, or when
			// "not" is the only other one. For example, {phone, not} counts 2 and is negated, so
			// it yields one detail and returns early. {phone, class} counts 2 without negation and
			// falls through to the loop below.
			if ((phone != null)
					&& ((!isNegated && 
							 (numAttributes==1)) ||
						    (isNegated && (numAttributes == 2)))){
				ad = new AttributeDetails();
				ad.phone = phone;
				ad.range = range;
				ad.not = isNegated;
				results.add(ad);
				return results;
			}
			// phone, range and not are shared settings rather than separate tests, so they are
			// skipped here and copied onto every detail produced below.
			for (Enumeration<String> en = h.keys(); en.hasMoreElements();){
				String attName = en.nextElement();			
				if (attName.equals("phone") || attName.equals("range")
						|| attName.equals("not") ||
						    (systemAttribute.get(attName) != null)) {
					continue;
				}
				ad = new AttributeDetails();
				results.add(ad);
				boolean isReference = false;
				ad.value = h.get(attName);
				if (attName.equals("attribute")) {
					isReference = true;					
				} else {
					ad.klass = attName;
				}
				reProperties.reset(ad.value);
				if (reProperties.find()){
					ad.value = reProperties.getGroup(1);
					String properties = reProperties.getGroup(2);
					if (properties != null){
						String[] fields = properties.split(",");
						for (String field:fields){
							String[] subfields = field.split("=");
							ad.properties.add(new PropertyInfo(subfields[0], subfields[1]));
						}
							
					}
				}
				ad.not = isNegated;
				if (isReference) {
					ad.reference = ad.value;
				}
				ad.phone = phone;
				ad.range = range;
				ad.setOffset(h.get("offset"));
				ad.setLength(h.get("length"));
			}	
		}
		return results;
	}

	/**
	 * Merges any children of an <attribute> element. However, we also move the
	 * attributes from the attribute element to the "atthash" variable. This
	 * requires some translation for "class" elements and "property" elements.
	 * 
	 */
	private void mergeAttributeChildren() {
		if ((node.qName.equals("attribute")) && (!children.isEmpty())) {
			if (node.atthash == null) {
				node.atthash = new Hashtable<String, String>();
			}
			StringBuilder psb = new StringBuilder();
			String pdelim = "";

			for (RuleTree rt : children) {
				String name = rt.node.qName;
				if (name.equals("class")) {
					name = "klass";
				} else if (name.equals("property")) {
					// The opening bracket is added only before the first property, so a run of
					// property children becomes one bracketed list, e.g. pname a and b become
					// "[a=x,b=y]".
					if (psb.length() == 0){
						psb.append("[");
					}
					String pname = rt.node.atthash.get("pname");
					String pvalue = rt.node.atthash.get("pvalue");
					psb.append(String.format("%s%s=%s", pdelim, pname, pvalue));
					pdelim = ",";
				}
				// Property children were folded into the bracketed list above, so only the other
				// children are copied as plain atthash entries. A class child is stored under the
				// key "klass" until the value is complete.
				if (!name.equals("property")){
					node.atthash.put(name, rt.node.content);
				}
			}
			if (psb.length() > 0){
				psb.append("]");
				String value = node.atthash.get("value");
				// The bracketed property list is appended to the existing value, giving
				// "value[p=v,...]". This is the same bracket form that the property splitting in
				// the detail builders reads back.
				value = value + psb.toString();
				node.atthash.put("value", value);
			}
			// A class child and a value child make one entry, the class as key and the value as
			// value, the form that the detail builders read.
			String klass = node.atthash.remove("klass");
			if (klass != null) {
				node.atthash.put(klass, node.atthash.remove("value"));
			}
		}
	}
}
