package org.torneren.webservice;

/**
 * A body of bytes: the first len bytes of content.
 */
public class ByteBuffer {
	public byte[] content;
	public int len;

	public ByteBuffer(byte[] content, int len) {
		this.content = content;
		this.len = len;
	}
}
