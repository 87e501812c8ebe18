/*
 * Supplies input streams for a resource file name within a directory.
 */
package org.torneren;

import java.io.InputStream;

public interface ResourceInputStream 
{
	InputStream [] getInputStreams(String dir, String resourceFile);
}
