/*
 * Plain holder with two public fields and no behaviour; both fields start null.
 */
package org.torneren;

/**
 * Pairs a buffer manager with its result buffer.
 */
public class BufferInfo {	

	public
	BufferManager bufferManager;
	
	public
	StringBuilder resultBuffer;
	
}
