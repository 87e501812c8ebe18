/*
 * Holds two public string fields, cgi and _static, with no behavior.
 */
package org.torneren.huet;

public class ServerURLs {
	public String cgi;
	public String _static;
}
