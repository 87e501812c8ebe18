/*
 * A name-to-Parser registry. Adding an existing name replaces its parser, and lookup returns null
 * for an unknown name.
 */
package org.torneren;

import java.util.Hashtable;

public class Rules 
{
	private Hashtable<String, Parser> rules = new Hashtable<String, Parser> ();
	
	public Rules()
	{
		;
	}
	
	public void add (String name, Parser p)
	{
		rules.put(name, p);
	}
	
	public Parser lookup (String name)
	{
		return rules.get (name);
	}
}
