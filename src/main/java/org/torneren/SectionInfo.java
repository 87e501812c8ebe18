/*
 * Holds a display string, a value and an accumulated flag. The constructor sets all three, and the
 * fields stay public and can be changed afterward.
 */
package org.torneren;

public class SectionInfo 
{
	public String display;
	public String value;
	public boolean accumulated;
	
	public SectionInfo (String display, String value, boolean accumulated)
	{
		this.display = display;
		this.value = value;
		this.accumulated = accumulated;
	}
}
