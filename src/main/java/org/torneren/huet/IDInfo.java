/*
 * Pairs a fixed-size int array with a growable list of tags; toString prints them in a form such
 * as {padas:[1, 2], tags:['a']}.
 */
package org.torneren.huet;

import java.util.ArrayList;

public class IDInfo {
	
	int [] padaStemRoot;
	ArrayList<String> tags;

	public IDInfo(int numPadaStemRoots) {
		
		this.padaStemRoot = new int [numPadaStemRoots];
		this.tags = new ArrayList<String>();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		sb.append("{padas:[");
		delim = "";
		for(int i=0;i<padaStemRoot.length;i++) {
			sb.append(String.format("%s%d", delim,padaStemRoot[i]));
			delim = ", ";
		}
		sb.append("], tags:[");
		delim = "";
		for(String tag : tags) {
			sb.append(String.format("%s'%s'", delim, tag));
			delim = ", ";
		}
		sb.append("]}");
		return sb.toString();
	}
}
