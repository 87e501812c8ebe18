/*
 * Pairs an FSM entry with a flag telling whether it is currently present in a BufferChars set.
 */
package org.torneren;

public class BufferChar {
	
	public FSMEntry fe;
	
	public boolean present = false;
	
	public BufferChar(FSMEntry fe, boolean present)
	{		
		this.fe = fe;
		this.present = present;
	}

}
