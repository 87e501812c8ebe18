/*
 * Plain holder for a stem's text, color and link, with a copy constructor.
 */
package org.torneren.huet;

public class Stem {
	public String stem;
	public String color;
	public String stemLink;
	
	public Stem () {
	}
	
	public Stem (Stem sourceStem) {
		this.stem = sourceStem.stem;
		this.stemLink = sourceStem.stemLink;
		this.color = sourceStem.color;
	}
}
