/*
 * Records a font number, a name and a used flag; the name is stored in lower case, and a null name
 * throws NullPointerException.
 */
package org.torneren;

public class FontInfo {
	public String fontNumber;
	public String fontName;
	public boolean used;
	public FontInfo(String fontNumber, String fontName, boolean used) {
		this.fontNumber = fontNumber;
		this.fontName = fontName.toLowerCase();
		this.used = used;
	}
}
