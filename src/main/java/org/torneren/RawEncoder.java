/*
 * Encodes each char as one byte holding its low eight bits, the reverse of the byte-to-char
 * mapping. It reports UTF-8 as its charset.
 */
package org.torneren;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class RawEncoder extends CharsetEncoder
{

	public RawEncoder(Charset cs, float averageBytesPerChar,float maxBytesPerChar) 
	{
		super(cs, averageBytesPerChar, maxBytesPerChar);
	}
	
    public RawEncoder()
    {
    	super(Charset.forName("UTF-8"), 1.0f, 1.0f);
    }

	@Override
	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) 
	{
		while (in.hasRemaining()) {
			if (!out.hasRemaining()) {
				return CoderResult.OVERFLOW;
			} else {
				int n = in.get();
				// Chars above 255 lose their high bits: 0x141 becomes 0x41.
				out.put((byte)n);
			}
		}
		
		return CoderResult.UNDERFLOW;
	}

}
