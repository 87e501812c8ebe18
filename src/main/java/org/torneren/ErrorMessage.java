/*
 * Holds an error's type and message, read from the type and message attributes of either an XML
 * object or a set of SAX attributes; with the SAX constructor, a missing attribute leaves its
 * field null.
 */
package org.torneren;

import org.xml.sax.Attributes;

public class ErrorMessage {
	public String type;
	public String message;
	public ErrorMessage(XML doc) throws Exception {
		this.type = doc.getAttribute("type");
		this.message = doc.getAttribute("message");
	}
	public ErrorMessage(Attributes atts) {
		this.type = atts.getValue("type");
		this.message = atts.getValue("message");
	}	
}
