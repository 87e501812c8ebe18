/*
 * A stem string with the roots attached to it; addRoot appends without checking for duplicates.
 */
package org.torneren.huet;

import java.util.ArrayList;

public class AmbaStem {
	String stem;
	public ArrayList<String> roots;

	public AmbaStem(String stem) {
		roots = new ArrayList<String>();
		this.stem = stem;
		
	}
	public void addRoot(String root) {
		roots.add(root);
	}

}
