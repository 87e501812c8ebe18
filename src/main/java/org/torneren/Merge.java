/*
 * Holds a named list of text substitutions and applies them to a string. Actions come either from
 * child "action" elements of an XML node or one at a time through setAction after the
 * attribute-based constructor.
 */
package org.torneren;

import java.util.ArrayList;

import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public class Merge 
{
	public String name;
	public ArrayList <Action> actions = new ArrayList <Action> ();
	
	/**
	 * Each child is pushed as the current node before the Action is built, so the Action reads
	 * relative to that child. The pop restores the merge node for the next iteration.
	 */
	public Merge (XML doc) throws Exception
	{
		name = doc.getAttribute("name");
		
		NodeList children = doc.getRelativeNodeList("action");
		
		for (int i = 0; i < children.getLength(); i++) {
			doc.pushNode(children.item(i));
			
			Action action = new Action(doc);
			actions.add(action);
			
			doc.popNode();
		}
	}
	
	/**
	 * Leaves actions empty, so setAction must fill it before getMergedValue can change anything.
	 */
	public Merge (Attributes atts)
	{
		this.name = atts.getValue("name");
	}
	
	public void setAction (Action action)
	{
		actions.add (action);
	}
	
	/**
	 * Only the first matching action applies, so list order matters. action.in and action.out are
	 * literal text.
	 */
	public String getMergedValue (String in)
	{
		for (Action action: actions) {
			if (in.contains(action.in)) {
				// Every occurrence of the matched text is replaced, not just the first: with in
				// "-" and out "+", "a-b-c" becomes "a+b+c".
				return in.replace (action.in, action.out);
			}
		}
		
		return in;
	}
}
