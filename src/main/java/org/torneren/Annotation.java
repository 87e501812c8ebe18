/*
 * Records one annotation: an image name, a rectangle spanning x1..x2 and y1..y2, and a start..end
 * range, all serializable together.
 */
package org.torneren;

import java.io.Serializable;

/**
 * Contains information for one annotation.
 */
public class Annotation implements Serializable
{
	public
	String image;
	
	public
	int x1,x2,y1,y2,start,end;

	public String ext="";
	
	public Annotation(String image, int x1, int x2, int y1, int y2, int start, int end)
	{			
		// take care of suffixes.
		for (int i=0; i<2; ++i) {
			if (image.endsWith(".xml") || image.endsWith(".jpg")) {
				image = image.substring(0, image.length()-4);
			}
		}
		this.image = image;		
		this.x1    = x1;
		this.x2    = x2;
		this.y1    = y1;
		this.y2    = y2;
		this.start = start;
		this.end   = end;				
	}
	
	public Annotation() {
		
	}
}
