/*
 * Settings for one server entry: URLs per OS key, the file directory and name template, and the
 * built query string.
 */
package org.torneren.huet;

import java.util.Hashtable;

public class ConfigurationServer {
	boolean active=true;
	boolean useServer=true;
	Hashtable<String,ServerURLs> urls = new Hashtable<String,ServerURLs>();
	public String XMLdirectory = "";
	public String template = "";
	public StringBuilder parameters = new StringBuilder();
}
