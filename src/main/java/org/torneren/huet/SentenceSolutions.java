package org.torneren.huet;

import java.util.ArrayList;

/***
 * Holds all solutions originating from a given sentence
 *
 */
public class SentenceSolutions
{
	public String roman;
	public String deva;
	public String link;
	ArrayList<Solution> solutions = new ArrayList<Solution>();
	/***
	 * This is very useful for debugging.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Input: %s\n",roman));
		sb.append(String.format("Sentence: %s\n",deva));
		sb.append(String.format("Link: %s\n",link));
		int n = 1;
		for (Solution solution:solutions)
		{
			if (n == 20) n = 20; 
			solution.number = n++;
			sb.append(solution.toString());
		}
		sb.append("</tr></table>\n");
		return sb.toString();
	}
}
