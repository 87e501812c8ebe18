package org.torneren.huet;

import java.util.ArrayList;
import java.util.Hashtable;

public class Solution {
	int number;
	ArrayList <PadaStemRoot> wordstems = new ArrayList <PadaStemRoot> ();

	public void collectPadaStemRoots(ArrayList <PadaStemRoot> padastemCollection) {
		for (PadaStemRoot sourcePadaStem : wordstems) {
			boolean padastemFound = false;
			for (PadaStemRoot targetPadaStem : padastemCollection) {
				if (targetPadaStem.getKey ().equals (sourcePadaStem.getKey ())) {
					padastemFound = true;
					sourcePadaStem.merge (targetPadaStem);
					break;
				}
			}
			if (! padastemFound) {
				padastemCollection.add (new PadaStemRoot (sourcePadaStem));
			}
		}
	}

	private String buildRowID(int id) {
		return String.format ("tr%d", id);
	}

	public void createIDs(ArrayList <IDInfo> idLists, Hashtable <String, PadaStemRoot> h) {
		int n = 1;
		IDInfo idinfo = new IDInfo (h.size ());
		idLists.add (idinfo);
		for (PadaStemRoot psr: wordstems) {
			PadaStemRoot cpsr = h.get (psr.getKey ());
			if (cpsr != null) {
				int j = cpsr.id - 1;
				int k = idinfo.padaStemRoot[j];
				if (k != 0) {
					System.out.println ("Duplicate pada/stem/root found");
				}
				else {
					idinfo.padaStemRoot[j] = n++;
				}
				idinfo.tags.add (buildRowID (cpsr.id));
			}
			else {
				System.out.format ("%s not mapped\n", psr.getKey ());
				return;
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder ();
		for (PadaStemRoot ws: wordstems) {
			sb.append (ws.toString ());
			sb.append ("\n");
		}
		return sb.toString ();
	}
}
