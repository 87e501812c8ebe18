/*
 * Holds a document's name together with the list of its sections.
 */
package org.torneren;

import java.util.ArrayList;

public class DocumentInfo {
	public String name;
	ArrayList<SectionInfo> sections = new ArrayList<SectionInfo>();
		
	public DocumentInfo(String name) {
		this.name = name;
	}
}
