package org.torneren;

import java.util.Hashtable;

/**
 * The class collections of a transcoder: each class name maps to the edges of the entries of that
 * class, the strings that a context probe naming the class can match.
 */
public class SymbolTable {
	private Hashtable<String,Hashtable<String,Boolean>> classes = new Hashtable<String,Hashtable<String,Boolean>>();
	private Hashtable<String,Integer> maxKeyLengths = new Hashtable<String,Integer>();

	public void add(String className, String edge) {
		Hashtable<String,Boolean> collection = classes.get(className);
		if (collection == null) {
			collection = new Hashtable<String,Boolean>();
			classes.put(className, collection);
			maxKeyLengths.put(className, 0);
		}
		collection.put(edge, true);
		if (edge.length() > maxKeyLengths.get(className))
			maxKeyLengths.put(className, edge.length());
	}

	public Hashtable<String,Boolean> getClassCollection(String className) throws Exception {
		Hashtable<String,Boolean> collection = classes.get(className);
		if (collection == null)
			throw new Exception(String.format("Unknown class: %s", className));
		return collection;
	}

	public int getMaxKeyLength(String className) throws Exception {
		getClassCollection(className);
		return maxKeyLengths.get(className);
	}
}
