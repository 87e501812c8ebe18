/*
 * Holds the in and out strings of one action, read either from a DOM element or from SAX
 * attributes.
 */
package org.torneren;

import org.xml.sax.Attributes;

public class Action {

	public
	String in, out;
	
	public Action(XML doc)  throws Exception
	{
		in = doc.getAttribute("in");
		out = doc.getAttribute("out");
	}

	public Action(Attributes atts)
	{
		in = atts.getValue("in");
		out = atts.getValue("out");
	}

}
