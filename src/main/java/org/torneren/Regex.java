/*
 * Thin wrapper around one compiled Pattern and a Matcher over one text, plus static one-shot
 * helpers that compile on each call.
 */
package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex
{
	protected Pattern p;
	protected Matcher m;
	protected String pattern;
	
	/**
	 * Leaves p and m null, so the matcher methods throw NullPointerException until a subclass sets
	 * both.
	 */
	public Regex()
	{
		;
	}
	
	public Regex (String text, String pattern)
	{
		this.pattern = pattern;
		p = Pattern.compile(pattern);
		m = p.matcher(text);
	}
	
	public String getPattern()
	{
		return pattern;
	}
	
	public void reset (String text)
	{
		m.reset(text);
	}
	
	public boolean find()
	{
		return m.find();
	}
	
	public boolean matchEntireString()
	{
		return m.matches();
	}
	
	/**
	 * Valid only after find or matchEntireString has succeeded.
	 */
	public String getGroup (int n)
	{
		return m.group(n);
	}
	
	public int getOffset (int n)
	{
		return m.start(n);
	}
	
	public int getGroupCount()
	{
		return m.groupCount();
	}
	
	/**
	 * The replace methods reset the matcher, so any earlier find position is lost.
	 */
	public String replace (String replacement)
	{
		return m.replaceAll (replacement);
	}
	
	public String replaceFirst (String replacement)
	{
		return m.replaceFirst(replacement);
	}
	
	public static String replace (String s, String pattern, String replacement)
	{
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(s);
		
		return m.replaceAll(replacement);
	}
	
	public static boolean matches (String s, String pattern)
	{
		return Pattern.matches(pattern, s);	
	}
}
