/*
 * Decodes bytes one-for-one into chars of the same unsigned value 0 to 255. It reports UTF-8 as
 * its charset.
 */
package org.torneren;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class RawDecoder extends CharsetDecoder
{

    public RawDecoder(Charset cs, float averageCharsPerByte, float maxCharsPerByte) 
	{
		super(cs, averageCharsPerByte, maxCharsPerByte);
	}
    
    public RawDecoder()
    {
    	super(Charset.forName("UTF-8"), 1.0f, 1.0f);
    }
    
	@Override
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) 
	{
		while (in.hasRemaining()) {
			if (!out.hasRemaining()) {
				// OVERFLOW lets the caller drain the output buffer and call again. UNDERFLOW means
				// all input was consumed.
				return CoderResult.OVERFLOW;
			} else {
				// Bytes are signed, so -1 is masked to 255 before being stored as a char.
				int n = in.get();
				if (n < 0)
					n &= 0xff;
				out.put((char)n);
			}
		}
		
		return CoderResult.UNDERFLOW;
	}

}
