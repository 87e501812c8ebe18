/*
 * Tracks which of a fixed list of FSM entries are present and renders them as text in list order.
 * updateBufferChars marks an entry present, and remove and clear unmark entries. makeString emits
 * the present targets and then resets every flag, so each present set is rendered once.
 */
package org.torneren;

import java.util.ArrayList;

public class BufferChars {
	
	public BufferChar[] bcs;
	
	public FSMEntry defaultEntry;
	
	/**
	 * Every entry starts absent; the array keeps the list's order, which fixes the output order of
	 * makeString.
	 */
	public BufferChars(ArrayList<FSMEntry> fes, FSMEntry defaultEntry) throws Exception
	{
		int len = fes.size();
		bcs = new BufferChar[len];
		for (int i=0; i<len; i++) {
			FSMEntry fe =  fes.get(i);			
			bcs[i] = new BufferChar(fe, false);
		}
		this.defaultEntry = defaultEntry;
	}
	
	/**
	 * Returns 1 when fe is in the list and gets marked. Returns 0 when fe is missing, or when it
	 * is the default entry and another entry is already present.
	 */
	public int updateBufferChars(FSMEntry fe) throws Exception
	{
		int numUpdated = 0;
		// the default entry is only set when no other character is present
		if (fe == defaultEntry) {
			for (BufferChar bc : bcs) {
				if (bc.present)
					return 0;
			}
		}
		for (BufferChar bc : bcs) { 
			if (bc.fe == fe) {
				bc.present = true;
				numUpdated++;
				break;
			}
		}
		return numUpdated;
	}
	
	public void remove(FSMEntry fe)
	{
		for (BufferChar bc : bcs) {							
			if (bc.fe == fe) {
				bc.present = false;
				break;
			}
		}
	}
	
	public void clear()
	{
		for (BufferChar bc : bcs) {
			bc.present = false;
		}
	}	
	
	/**
	 * Returns true only when fe was present and is now cleared.
	 */
	public boolean clear(FSMEntry fe)
	{
		for (BufferChar bc : bcs) {							
			if (bc.fe == fe) {
				if (bc.present) {
					bc.present = false;
					return true;				
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts and clears the present flags in one pass.
	 */
	public int resetPresent()
	{
		int count = 0;
		for (BufferChar bc : bcs) {
            if (bc.present) {
            	count++;
            	bc.present = false;
            }
		}
		return count;
	}
	
	public String makeString()
	{
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		for (BufferChar bc : bcs) {
			if (bc.present) {
				sb.append(bc.fe.target);	
				found = true;
			}
		}
		String result = sb.toString();
		
		// Presence is reset as a side effect here, so a second call with no updates in between
		// returns "".
		if (found) {
			if (resetPresent() == 1) {
				result = sb.toString();
			} else {
				// A with E or e is written as O or o.
				if (result.equals("AE") || result.equals("EA")) {
					result = "O";
				} else if (result.equals("Ae") || result.equals("eA")) {
					result = "o";
				} else {
					result += "[!]";
					System.out.format("!!!!!%d:%s", RTF2.debug, result);
				}
			}
		}		
		
		return result;
	}
	
}
