package org.torneren.huet;

import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.Regex;

public class Constants {
	public static String OS = "MacOS";

	public static Regex reRoman = new Regex("", "<span class=\"Red16\">(.*)</span>");
	public static Regex reDeva = new Regex("", "<span class=\"Deva16\">(.*)</span>");

	public static Regex reSolution = new Regex("", "<span class=\"Blue\">Solution.*href=\"(.*)\"");
	public static Regex rePadaOnly = new Regex("", "\\[\\s*<span class=\"Blue\" title=\"(\\d+)\"><b>(.*?)</b>");
	public static Regex rePadaColor = new Regex("", "\\[\\s*<span class=\"Blue\" title=\"(\\d+)\"><b>(.*?)</b>.*<table class=\"(.*?)\"");
	public static Regex reStemInfo = new Regex("", "(<th>.*?</th>)");

	public static Regex reSandhi = new Regex("", "</table>\\s*&lsaquo;(.*)&rsaquo;");

	public static Regex reStemInfoDetails = new Regex("", "\\{(.*?)\\}(?:[^\\{]*?href=\"(.*?)\")?.*?<i>(.*?)</i>(?:.*?\\{(.*?)\\}.*?href=\"(.*?)\".*<i>(.*?)</i>)?");
	public static Regex reError = new Regex("", "<i>(.*)</i>");

	public static Hashtable<Character, String> romanToEntity = new Hashtable<Character, String>();
	public static Hashtable<String, Character> entityToRoman = new Hashtable<String, Character>();

	static {
		romanToEntity.put('\u0101', "&#257;"); // 0101 ; LATIN SMALL LETTER A WITH MACRON
		romanToEntity.put('\u012B', "&#299;"); // 012B ; LATIN SMALL LETTER I WITH MACRON
		romanToEntity.put('\u016B', "&#363;"); // 016B ; LATIN SMALL LETTER U WITH MACRON
		romanToEntity.put('\u1E5B', "&#7771;"); //  1E5B ; LATIN SMALL LETTER R WITH DOT BELOW
		romanToEntity.put('\u1E5D', "&#7773"); // 1E5D ; LATIN SMALL LETTER R WITH DOT BELOW AND MACRON
		romanToEntity.put('\u1E37', "&#7735"); // 1E37 ; LATIN SMALL LETTER L WITH DOT BELOW
		romanToEntity.put('\u1E39', "&#7737"); // 1E39 ; LATIN SMALL LETTER L WITH DOT BELOW AND MACRON
		romanToEntity.put('\u1E43', "&#7747;"); // 1E43 ; LATIN SMALL LETTER M WITH DOT BELOW
		romanToEntity.put('\u1E41', "&#7745"); // 1E41 ; LATIN SMALL LETTER M WITH DOT ABOVE
		romanToEntity.put('\u1E25', "&#7717;"); // 1E25 ; LATIN SMALL LETTER H WITH DOT BELOW
		romanToEntity.put('\u1E45', "&#7749;"); // 1E45 ; LATIN SMALL LETTER N WITH DOT ABOVE
		romanToEntity.put('\u00F1', "&#241;"); // 00F1 ; LATIN SMALL LETTER N WITH TILDE
		romanToEntity.put('\u1E6D', "&#7789;"); // 1E6D ; LATIN SMALL LETTER T WITH DOT BELOW
		romanToEntity.put('\u1E0D', "&#7693;"); // 1E0D ; LATIN SMALL LETTER D WITH DOT BELOW
		romanToEntity.put('\u1E47', "&#7751;"); // 1E47 ; LATIN SMALL LETTER N WITH DOT BELOW
		romanToEntity.put('\u015B', "&#347"); // 015B ; LATIN SMALL LETTER S WITH ACUTE
		romanToEntity.put('\u1E63', "&#7779;"); //  1E63 ; LATIN SMALL LETTER S WITH DOT BELOW

		Enumeration <Character> en = romanToEntity.keys();
		while (en.hasMoreElements()) {
			Character key = en.nextElement();
			entityToRoman.put(romanToEntity.get(key), key);
		}
	}
}
