/*
 * Describes one manuscript catalog entry: its names, leaf and file counts, tabs and page file
 * names. setTextTypes gathers the distinct TextRef references from the tabs' texts, and getPage
 * builds a page path under the root directory. compare orders records by seqno, so any record can
 * serve as the Comparator for sorting others.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Comparator;

public class CatalogRecord implements Comparator {
	
	String error = null;
	
	public String manuscriptType;
	
	public String catalogName;	
	
	public String directoryName;
	
	public ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	
	public ArrayList<String> pages;
	
	public ArrayList<String> textTypes = new ArrayList<String>();
	
	public int numLeaves;
	
	public int numManuscriptFiles;
	
	public String foliation, title, subtitle;
	
	public int seqno;
		
	public CatalogRecord() {
		
	}
		
	String manuscriptRootDirectory;
	
	public void setManuscriptRootDirectory(String imageRoot) {
		this.manuscriptRootDirectory = imageRoot;
	}
	
	public ArrayList<String> getPages() {
		return pages;
	}
	
	public void setTextTypes() {
		
		if (tabs == null) {
			System.out.println("Call setTabs before calling setTextTypes");
			return;
		}
		
		// Adds only TextRef texts and skips duplicates, keeping first-seen order; repeated calls
		// only add new refs.
		for(TabInfo ti : tabs) {
			for (Text text : ti.texts) {
				switch(text.type) {
				case TextRef:
					if (!textTypes.contains(text.ref)) {
						textTypes.add(text.ref);
					}
					break;				
				default:
					break;
				}
			}
		}
	}
	
	public ArrayList<String> getTextTypes() {
		return textTypes;
	}
	
	public void setTabs(ArrayList<TabInfo> tabs) {
		this.tabs = tabs;
	}
	
	public void setPages(ArrayList<String> pages) {
		this.pages = pages;
	}
	
	/**
	 * Builds root/directoryName/page; an index out of range or null pages returns null and stores
	 * the message in error.
	 */
	public String getPage(int n) {
		try {
			return String.format("%s/%s/%s", manuscriptRootDirectory, directoryName, pages.get(n));			
		} catch(Exception ex) {
			error = ex.getMessage();
			return null;
		}
	}
	
	/**
	 * Subtraction yields negative, zero or positive by seqno; for example, 3 against 7 gives -4,
	 * so the lower seqno sorts first.
	 */
	public int compare(Object o1, Object o2) {
		
		CatalogRecord cr1 = (CatalogRecord)o1;
		CatalogRecord cr2 = (CatalogRecord)o2;
		return cr1.seqno - cr2.seqno;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (directoryName != null) {
			sb.append(directoryName);
		} else {
			sb.append(String.format("!%s", catalogName));
		}
		// TextFormatter.toCol is applied at columns 35, 50 and 65 before each field; a record
		// without directoryName shows "!" followed by its catalog name.
		sb.append(TextFormatter.toCol(sb, 35));
			sb.append("#leaves: ");  sb.append(Integer.toString(numLeaves));
		
		sb.append(TextFormatter.toCol(sb, 50));
			sb.append("files: ");  sb.append(Integer.toString(numManuscriptFiles));
		
		sb.append(TextFormatter.toCol(sb, 65));
		    sb.append(String.format("%s (%s)", title, subtitle));
		
		return sb.toString();
	}
}
