/*
 * Reads a stream of variable-length integers, strings, points and raw bytes from a byte array,
 * advancing iPos on each call. The low 3 bits of the first byte of each integer are a tag that
 * selects how many further bytes follow. nextString, nextPoint and TTextAttributes.LoadL are all
 * built on that integer reader. It mirrors TWriter2, so calls must follow the order in which the
 * writer produced the data.
 */
package com.alnetra.handysafe.model;

import android.graphics.Point;

import java.io.IOException;

public class TReader2
		{
		private byte[] iBuffer;
		private int iPos = 0;
		
		public TReader2(byte[] aBuf)
			{
			iBuffer = aBuf;
			}
		
		/**
		 * Reads four raw bytes low byte first as an unsigned value; only tag 4 uses it.
		 */
		private long doNextUint32() throws IOException
			{
			final byte[] buf = iBuffer;
			int pos = iPos;
			int count = buf.length;
			if (count - pos < 4)
				throw new IOException("Overflow");
			// Each byte is masked before it is widened to long, so bit 31 does not sign-extend;
			// the result lies between 0 and 0xFFFFFFFF.
			final long val = (long)(buf[pos+0]&0xff)
	                | (long)(buf[pos+1]&0xff) << 8
	                | (long)(buf[pos+2]&0xff) << 16
	                | (long)(buf[pos+3]&0xff) << 24
	                ;
			iPos = pos + 4;
			return val;
			}
		
		// the low 3 bits of the first byte tell how many bytes follow
		public long nextUint32() throws IOException
			{
			final byte[] buf = iBuffer;
			if (buf.length - iPos < 1)
				throw new IOException("Overflow");
			
			final int b1 = buf[iPos++]&0xff;
			int pos = iPos;
			// Value bits start at bit 3 of the first byte, and the extra bytes supply the higher
			// bits from bit 5 upward.
			final int type = b1&0x7;
			// Tag 4 is checked inside doNextUint32 instead; tags 5 to 7 read nothing more.
			if (type >= 1 && type <= 3 && buf.length - pos < type)
				throw new IOException("Overflow");
			long val;
			switch(type)
				{
				case 4:
					val = doNextUint32();
					break;
				case 0:
					val = b1>>3;
					break;
				// Example: the bytes 0x21, 0x03 give tag 1; 0x21 >> 3 = 4 and 0x03 << 5 = 96, so
				// the value is 100.
				case 1:
					{
					final long b2 = buf[iPos++]&0xff;
					val = b1 >> 3 | b2 << 5;
					}
					break;
				case 2:
					{
					final long b2 = (long)(buf[pos++]&0xff) | (long)(buf[pos++]&0xff) << 8;
					iPos = pos;
					val = b1 >> 3 | b2 << 5;
					}
					break;
				case 3:
					{
					final long b2 = (long)(buf[pos++]&0xff) | (long)(buf[pos++]&0xff) << 8 | (long)(buf[pos++]&0xff) << 16;
					iPos = pos;
					val = b1 >> 3 | b2 << 5;
					}
					break;
				// Tags 5 to 7 yield 0, with only the first byte consumed.
				default:
					val = 0;
					break;					
				}
			return val;
			}

		public int nextInt() throws IOException
			{
			// The cast keeps the low 32 bits, so a tag-4 value of 0xFFFFFFFF comes back as -1.
			return (int)nextUint32();
			}
		
		public String nextString(int count) throws IOException
			{
			final byte[] buf = iBuffer;
			final int pos = iPos;
			// Comparing count with half the remaining bytes avoids computing count*2 for an
			// out-of-range count, where the product could overflow.
			if (count < 0 || (buf.length - pos) / 2 < count)
				throw new IOException("Overflow");
			final String ret = TReader.nextString(buf, pos, count*2);
			iPos = pos + count*2;
			return ret;
			}
		
		public String nextString() throws IOException
			{
			// Expects the zero checker that TWriter2.writeStringCheck writes first; a nonzero
			// value means the stream is out of step.
			if (nextUint32() != 0)
				throw new IOException("Corrupt");
			final int count = nextInt();
			if (count < 0)
				throw new IOException("Corrupt");
			
			// There is no alignment padding, unlike TReader, and a null written by
			// writeStringCheck reads back as "".
			return count == 0 ? "" : nextString(count);
			}
		
		public Point nextPoint() throws IOException
			{
			final int x = nextInt();
			final int y = nextInt();
			
			return new Point(x, y);			
			}

		public byte[] nextNbytes(int aLen) throws IOException
			{
			int pos = iPos;
			final byte[] buf = iBuffer;
			// A negative length, or fewer bytes than requested, throws before anything is copied.
			if (aLen < 0 || buf.length - pos < aLen)
				throw new IOException("Overflow");
			final byte[] ret = new byte[aLen];
			for(int i=0, p = pos;i<aLen;i++, p++)
				{
				ret[i] = buf[p];
				}
			iPos = pos + aLen;
			return ret;
			}
		
		@Override
		public String toString()
			{
			return "TReader2 [iBuffer.length r=" + iBuffer.length + ", iPos=" + iPos + "]";
			}
		}
