/*
 * Keeps a stack of control-word tables, one per nested group. pushState opens a level and popState
 * closes it. Name lookups search from the innermost level outward, so inner values hide outer
 * ones. A handle is a stack index, from getCurrentHandle, that lets callers read or update one
 * specific level later, as long as that level has not been popped.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

public class ParseState
{
	private ArrayList<Hashtable<String, String>> state;
	
	public ParseState() {
		state = new ArrayList<Hashtable<String, String>> ();
	}
	
	/**
	 * The group type is stored under the reserved key "_groupType", which toString reads back. The
	 * exception can't occur here, since a level was just added.
	 */
	public void pushState (String groupType)
	{
		state.add (new Hashtable<String, String> ());
		try {
			if (groupType != null)
				addControlWord ("_groupType", groupType);
		} catch (Exception ex) {};
	}
	
	public void popState ()
	{
		int last = state.size() - 1;

		if (last >= 0) {
			state.remove(last);
		}
	}
	
	public Hashtable<String, String> peekState ()
	{
		// Throws IndexOutOfBoundsException when no level has been pushed.
		return state.get(state.size() - 1);
	}
	
	public void addControlWord (String controlWord, String value) throws Exception
	{
		int last = state.size() - 1;
		
		if (last >= 0) {
			// Null becomes "" because Hashtable rejects null values.
			state.get(last).put(controlWord, value == null ? "" : value);
		} else {
			throw new Exception ("Parse stack is empty.");
		}
	}
	
	public String get (String controlWord)
	{
		for (int i = state.size() - 1; i >= 0; i--) {
			String value = state.get(i).get(controlWord);
			if (value != null)
				return value;
		}
		
		return null;
	}
	
	/**
	 * The given table pst is checked first. The whole stack is searched only when startHandle is
	 * zero or more, so only its sign matters here.
	 */
	public String get (Hashtable<String, String> pst, int startHandle, String controlWord)
	{
		String value = pst.get(controlWord);
		
		if (value == null && startHandle >= 0) {
			for (int i = state.size() - 1; i >= 0; i--) {
				value = state.get(i).get(controlWord);
				if (value != null)
					return value;
			}
		}
		
		return value;
	}
	
	public int getCurrentHandle ()
	{
		// Returns -1 when the stack is empty, which get and update treat as out of range.
		return state.size() - 1;
	}
	
	public String get (String key, int handle)
	{
		if (handle >= 0 && handle < state.size()) {
			return state.get(handle).get(key);
		}
		
		return null;
	}
	
	public void update (String key, String value, int handle) throws Exception
	{
		if (handle >= 0 && handle < state.size()) {
			 // The value must be non-null, because Hashtable.put throws NullPointerException.
			 state.get(handle).put(key, value);
		} else {
			throw new Exception (String.format("Illegal handle: %d", handle));
		}
	}
	
	/**
	 * Joins each level's group type with dots, innermost last, so levels "a" then "b" give "a.b".
	 * A level pushed with a null type prints as "null".
	 */
	public String toString ()
	{
		StringBuilder sb = new StringBuilder ();
		
		String delim = "";
		
		for (Hashtable<String, String> h: state) {
			String groupName = h.get("_groupType");
			sb.append(String.format("%s%s", delim, groupName));
			
			delim = ".";
		}
		
		return sb.toString();
	}
}
