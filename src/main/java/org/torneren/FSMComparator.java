/*
 * Orders FSMEntry objects by id parsed as an integer, so "9" sorts before "10"; a non-numeric id
 * throws NumberFormatException.
 */
package org.torneren;

import java.util.Comparator;

public class FSMComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		int id1 = Integer.parseInt(((FSMEntry)o1).id);
		int id2 = Integer.parseInt(((FSMEntry)o2).id);
		return id1-id2;
	}
}
