/*
 * Holds one analysed word form and its candidate stems, each with its roots; AmbaParser fills it,
 * and toString prints it as an indented tree.
 */
package org.torneren.huet;

import java.util.ArrayList;

public class AmbaPada  {
	public String pada;
	public ArrayList<AmbaStem> stems;

	public AmbaPada(String pada) {
		this.stems = new ArrayList<AmbaStem>();
		this.pada = pada;
		
	}
	
	/**
	 * Linear search that returns the first stem with an equal string, or null; addStem itself does
	 * not check for duplicates.
	 */
	public AmbaStem findStem(String stem) {
		AmbaStem result = null;
		for (AmbaStem as : stems) {
			if (as.stem.equals(stem)) {
				result = as;
				break;
			}
		}
		return result;
	}
	
	public void addStem(String stem) {
		stems.add(new AmbaStem(stem));
	}

	public void addStem(AmbaStem stem) {
		stems.add(stem);
	}
	
	public void fixup(Configuration config) {
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s\n", pada));
		for (AmbaStem stem : stems) {
			sb.append(String.format("..%s\n",stem.stem));
			for (String root : stem.roots) {
				sb.append(String.format("....%s\n", root));
			}
		}
		return sb.toString();
	}
}
