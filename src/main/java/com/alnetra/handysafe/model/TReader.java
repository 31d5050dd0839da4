/*
 * Reads little-endian values from a byte array, with iPos as a cursor that each call advances.
 * Every reader checks the bytes that remain and throws IOException before it moves the cursor past
 * the end. Strings are UTF-16 code units stored low byte first. nextString uses a one-byte char
 * count and pads to an even offset; nextNote uses a two-byte count and no padding. TWriter writes
 * the same layout.
 */
package com.alnetra.handysafe.model;

import java.io.IOException;

public class TReader
{
	private byte[] iBuffer;
	private int iPos = 0;
	
	public TReader(byte[] aBuf)
			{
			iBuffer = aBuf;
			}
	
	public int nextUnsignedShort() throws IOException
			{
			final byte[] buf = iBuffer;
			int pos = iPos;
			int count = buf.length;
			if (count - pos < 2)
				throw new IOException("Overflow");
			// Low byte first: the bytes 0x34, 0x12 read as 0x1234.
			final int val = (buf[pos+1]&0xff) << 8 | buf[pos]&0xff;
			iPos = pos + 2;
			return val;
			}

	public String nextString() throws IOException
			{
			final byte[] buf = iBuffer;
			int pos = iPos;
			int count = buf.length;
			if (count - pos < 1)
				throw new IOException("Overflow");
			// The length byte counts chars and is doubled to bytes, so at most 255 chars (510
			// bytes).
			final int count2 = (buf[pos++]&0xff)*2;
			if (count2 == 0)
				{
				// An empty string skips the alignment step, as TWriter writes no padding for
				// length 0.
				iPos = pos;
				return "";
				}
			// string data is aligned to an even offset
			if ((pos & 0x1) == 1)
				pos++;
			// Checked after the padding skip, so the skipped byte is counted against the remaining
			// space.
			if (count - pos < count2)
				throw new IOException("Overflow");
			
			iPos = pos + count2;
			return nextString(buf, pos, count2);
			}

	public String nextNote() throws IOException
			{
			// The two-byte count allows up to 65535 chars, and unlike nextString there is no
			// alignment.
			final int length2 = nextUnsignedShort()*2;
			if (length2 == 0)
				{
				return "";
				}

			final byte[] buf = iBuffer;
			int pos = iPos;
			int count = buf.length;
			if (count - pos < length2)
				throw new IOException("Overflow");
				
			iPos = pos + length2;				
			return nextString(buf, pos, length2);
			}
		
	
	static String nextString(byte[] buf, int pos, int count2)
	{
		// count2 is a byte count, taken as even, and the caller has already checked that it fits
		// in buf.
		final char[] charBuffer = new char[count2/2];
		 for(int u = 0; count2>0; u++, pos += 2, count2-=2)
		  {			  
	        // The char cast keeps only the low 16 bits, so the sign extension of the high byte
	        // does not reach the result.
	        charBuffer[u] = (char)(buf[pos+1] << 8 | buf[pos] & 0xFF);                
		  }				
		return new String(charBuffer);
	}

}
