/*
 * Holds one piece of text with the flag isSLP1 marking whether that piece is SLP1.
 */
package org.torneren;

public class SLP1Partition 
{
	public String part;
	public boolean isSLP1;
	
	public SLP1Partition (String part, boolean isSLP1)
	{
		this.part = part;
		this.isSLP1 = isSLP1;
	}
}
