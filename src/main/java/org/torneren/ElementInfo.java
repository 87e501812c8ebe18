/*
 * Copies an XML element's name and attributes, storing the attributes in a table keyed by
 * qualified name so they can be read after the SAX callback returns.
 */
package org.torneren;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class ElementInfo {
	public String qName;
	public Hashtable<String, String> h = new Hashtable<String, String>();
	public ElementInfo(String qName, Attributes atts) {
		this.qName = qName;
		int numatts = atts.getLength();
		for (int i = 0; i < numatts; i++) {
			h.put(atts.getQName(i), atts.getValue(i));
		}
	}
}
