/*
 * Records an XML element's qualified name, its attributes copied into a map, and an optional
 * source line number (-1 when not given); content is left for callers to fill.
 */
package org.torneren;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class StackEntry
{
	public String qName;
	public Hashtable<String,String> atthash;
	public String content;
	public int lineNumber;

	public StackEntry(String qName,Attributes atts)
	{
		this(qName,atts,-1);
	}

	public StackEntry(String qName,Attributes atts,int lineNumber)
	{
		this.qName = qName;
		this.lineNumber = lineNumber;
		int numatts = atts.getLength();
		// atthash stays null when the element has no attributes.
		if (numatts > 0) {
			this.atthash = new Hashtable<String,String>();
			for (int i=0;i< numatts;i++) {
				atthash.put(atts.getQName(i), atts.getValue(i));
			}
		}
	}
}
