/*
 * Holds one parsed element.attribute=value constraint, printed back in that same form.
 */
package org.torneren.huet;

public class ConstraintInfo {
	public String elementName;
	public String attribute;
	public String value;
	
	public String toString() {
		return String.format("%s.%s=%s", elementName, attribute, value);
	}
}
