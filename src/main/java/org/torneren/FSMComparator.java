/*
 * Orders FSMEntry objects by id parsed as an integer, so "9" sorts before "10"; a non-numeric id
 * throws NumberFormatException.
 */
package org.torneren;

import java.util.Comparator;

public class FSMComparator implements Comparator<FSMEntry> {
	public int compare(FSMEntry fe1, FSMEntry fe2) {
		int id1 = Integer.parseInt(fe1.id);
		int id2 = Integer.parseInt(fe2.id);
		return id1-id2;
	}
}
