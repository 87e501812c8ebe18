/*
 * An encoding name with a string-to-string lookup table.
 */
package org.torneren.huet;

import java.util.Hashtable;

public class Map {
 
	public String encoding;
	public Hashtable<String,String> map = new Hashtable<String,String>();
}
