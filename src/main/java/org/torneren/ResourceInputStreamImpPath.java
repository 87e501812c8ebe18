package org.torneren;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Supplies the transcoder files from source to target found in the given folder; a missing file
 * gives null in its place.
 */
public class ResourceInputStreamImpPath implements ResourceInputStream {
	private String directory;

	public ResourceInputStreamImpPath(String directory) {
		this.directory = directory;
	}

	public InputStream[] getInputStreams(String sourceEncoding, String targetEncoding) {
		String[] fileNames = FSM.createFileNames(directory, sourceEncoding, targetEncoding);
		InputStream[] iss = new InputStream[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			try {
				iss[i] = new FileInputStream(fileNames[i]);
			} catch (Exception ex) {
				System.out.format("Error in getInputStreams: %s\n", ex.getMessage());
			}
		}
		return iss;
	}
}
