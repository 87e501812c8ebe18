/*
 * Holds output state that lasts across words: a result builder, an error counter and an optional
 * BufferManager. In buffered mode updateBuffer hands entries to the BufferManager and updateResult
 * appends its makeString output to result, so setBufferManager must be called first. Otherwise
 * updateBuffer appends each entry's target straight to result.
 */
package org.torneren;

//state that persists beyond the parsing of a single word.

public class StateInfo
{
	private int errorNumber = 0;
	private BufferManager bufferManager;
	private StringBuilder result;

	private boolean isBuffered = false;
		
	public StateInfo(StringBuilder result, boolean isBuffered)
	{
		errorNumber = 0;
		this.result = result;
		this.isBuffered = isBuffered;
	}
		
	public StringBuilder getResult()
	{
		return result;
	}

	public BufferManager getBufferManager()
	{
		return bufferManager;
	}

	public void setBufferManager(BufferManager buffers)
	{
		bufferManager = buffers;
	}

	public void setOffsetMark()
	{
		//0x04 (EOT) marks the offset in the result
		result.append((char) 4);
	}

	public void updateResult(String s,boolean clear)
		throws Exception
	{
		updateResult(clear);
		result.append(s);
	}

	public void updateResult(boolean clear)
		throws Exception
	{
		if (isBuffered) {
			result.append(bufferManager.makeString(clear));
		}
	}
		
	public void updateBuffer(FSMEntry fe)
		throws Exception
	{
		if (isBuffered) {
			bufferManager.update(fe);
		}
		else if (result != null && fe != null && fe.target != null) {
			result.append(fe.target);
		}
		else {
			// Reached in unbuffered mode when result, the entry or its target is null.
			throw new Exception ("Something is rotten in StateInfo.updateBuffer");
		}
	}

	public int nextErrorNumber()
	{
		// Pre-increment, so the first number handed out is 1.
		return ++errorNumber;
	}
}
