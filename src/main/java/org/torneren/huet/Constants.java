/*
 * Holds the shared regular expressions that pick fields out of HTML result markup, such as
 * coloured spans, solution links, pada titles, stem tables and sandhi text. It also holds two
 * lookup tables between romanized letters with diacritics and numeric HTML character references.
 * The static block fills romanToEntity and then builds entityToRoman from it, so the reverse table
 * holds exactly the entries put before its loop.
 */
package org.torneren.huet;

import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.Regex;

public class Constants 
{
	public static String OS = "MacOS";
	public static Regex reRoman = new Regex( "", "<span class=\"red16\">(.*)</span>" );
	public static Regex reDeva = new Regex( "", "<span class=\"deva16\">(.*)</span>" );
	public static Regex reSolution = new Regex( "", "<span class=\"blue\">Solution.*href=\"(.*)\"" );
	public static Regex rePadaOnly = new Regex( "", "\\[\\s*<span class=\"blue\" title=\"(\\d+)\"><b>(.*?)</b>" );
	/**
	 * Like rePadaOnly, but adds a third group with the class of a following table, so it only
	 * matches when a table comes later on the same input.
	 */
	public static Regex rePadaColor = new Regex( "", "\\[\\s*<span class=\"blue\" title=\"(\\d+)\"><b>(.*?)</b>.*<table class=\"(.*?)\"" );
	public static Regex reStemInfo = new Regex( "", "(<th>.*?</th>)" );
	public static Regex reSandhi = new Regex( "", "</table>\\s*&lang;(.*)&rang;" );
	/**
	 * Group 1 is the first braced text, group 2 an optional link, and group 3 the first italic
	 * text; groups 4 to 6 repeat that triple and are filled only when a second braced block with a
	 * link follows.
	 */
	public static Regex reStemInfoDetails = new Regex( "", "\\{(.*?)\\}(?:[^\\{]*?href=\"(.*?)\")?.*?<i>(.*?)</i>(?:.*?\\{(.*?)\\}.*?href=\"(.*?)\".*<i>(.*?)</i>)?" );
	public static Regex reReject = new Regex( "", "\\{ \\? \\}\\[(.*)\\]" );
	public static Regex reError = new Regex( "", "<i>(.*)</i>" );
	public static Regex reMultipleStems = new Regex( "", "<i>(.*?)</i>" );
	public static Hashtable<Character, String> romanToEntity = new Hashtable<Character, String>();
	public static Hashtable<String, Character> entityToRoman = new Hashtable<String, Character>();
	
	static {
		romanToEntity.put( 'ā', "&#257;" );
		romanToEntity.put( 'ī', "&#299;" );
		romanToEntity.put( 'ū', "&#363;" );
		romanToEntity.put( 'ṛ', "&#7771;" );
		romanToEntity.put( 'ṝ', "&#7773" );
		romanToEntity.put( 'ḷ', "&#7735" );
		romanToEntity.put( 'ḹ', "&#7737" );
		romanToEntity.put( 'ṃ', "&#7747;" );
		romanToEntity.put( 'ṁ', "&#7745" );
		romanToEntity.put( 'ḥ', "&#7717;" );
		romanToEntity.put( 'ṅ', "&#7749;" );
		romanToEntity.put( 'ñ', "&#241;" );
		romanToEntity.put( 'ṭ', "&#7789;" );
		romanToEntity.put( 'ḍ', "&#7693;" );
		romanToEntity.put( 'ṇ', "&#7751;" );
		romanToEntity.put( 'ś', "&#347" );
		romanToEntity.put( 'ṣ', "&#7779;" );
		
		// The inverse is built from the forward entries, so every key letter comes back from its
		// own string, because no two entries share a value.
		Enumeration<Character> en = romanToEntity.keys();
		while ( en.hasMoreElements() ) {
			Character key = en.nextElement();
			entityToRoman.put( romanToEntity.get( key ), key );
		}
	}
}
