/*
 * Tracks the chain of open XML elements and their attributes during a SAX parse. Callers push on
 * each start tag and pop on each end tag, and can read the dotted path of names or the nearest
 * inherited xml:lang.
 */
package org.torneren;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ElementStack {
	private ArrayList<ElementInfo> stack = new ArrayList<ElementInfo>();
	public void pushElement(String qName, Attributes atts) {
		stack.add(new ElementInfo(qName, atts));
	}
	/**
	 * popElement and peekElement throw IndexOutOfBoundsException on an empty stack.
	 */
	public ElementInfo popElement() {
		int top = stack.size()-1;
		ElementInfo ei = stack.get(top);
		stack.remove(top);
		return ei;
	}
	public ElementInfo peekElement() {
		int top = stack.size()-1;
		ElementInfo ei = stack.get(top);
		return ei;
	}
	public ElementInfo getElement(int n) {
		ElementInfo ei = stack.get(n);
		return ei;
	}
	public int topIndex() {
		return stack.size()-1;
	}
	/**
	 * Searches from the innermost element outward, so the closest xml:lang wins. Returns null when
	 * no open element has one.
	 */
	public String getLanguage() {
		String language = null;
		int top = stack.size()-1;
		ElementInfo ei;
		for (int i=top; i>=0; i--) {
			ei = stack.get(i);
			language = ei.h.get("xml:lang");
			if (language != null)
				break;
		}
		return language;
	}
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (ElementInfo ei : stack) {
			sb.append(String.format("%s%s", delim, ei.qName));
			delim = ".";
		}
		return sb.toString();
	}
	public void clear() {
		stack.clear();
	}
}
