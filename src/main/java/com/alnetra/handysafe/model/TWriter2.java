/*
 * Builds the byte stream that TReader2 parses, appending bytes to a growable list that getBytes
 * copies into an array. Integers use a tagged variable-length form, and negative ints are remapped
 * into the 5-byte form. Strings are written either raw, or with a zero checker and a length in
 * front.
 */
package com.alnetra.handysafe.model;

import android.graphics.Point;

import java.util.ArrayList;

public class TWriter2
		{
		private ArrayList<Byte> iBuffer = new ArrayList<Byte>();
		
		public byte[] getBytes()
			{
			final ArrayList<Byte> buf = iBuffer;
			// Like TWriter, an empty buffer throws NullPointerException.
			if (buf.isEmpty())
				throw new NullPointerException("Buffer is empty");
			final int count = buf.size();
			final byte[] res = new byte[count];
			for(int i=0;i<count;i++)
				res[i] = buf.get(i);

			return res;		
			}

		public void writeNbytes(byte[] aBuf)
			{
			final ArrayList<Byte> buf = iBuffer;
			for (byte b : aBuf)
				buf.add(b);
			}
		
		// the low 3 bits of the first byte tell how many bytes follow
		public void writeUint32(final long aValue)
			{
			final ArrayList<Byte> buf = iBuffer;
			
			// Each tier shifts the value left by 3 and stores the tag in the low 3 bits. The
			// bounds 32, 8192, 2097152 and 0x20000000 are 2^5, 2^13, 2^21 and 2^29, the most value
			// bits that one to four bytes hold after the tag.
			if (aValue < 32)
				{
				buf.add((byte)(aValue << 3));
				}
			else if (aValue < 8192)
				{
				// Example: 100 becomes 800 | 1 = 0x0321, written as 0x21, 0x03.
				short val = (short)(((short)(aValue << 3))|1);
				buf.add((byte)((val) & 0xff));
				buf.add((byte)((val >> 8) & 0xff));
				}
			else if (aValue < 2097152)
				{
				int val = (int)(aValue << 3) | 2;
				buf.add((byte)((val) & 0xff));
				buf.add((byte)((val >> 8) & 0xff));
				buf.add((byte)((val >> 16) & 0xff));
				}
			else if (aValue < 0x20000000)
				{
				int val = (int)(aValue << 3) | 3;
				buf.add((byte)((val) & 0xff));
				buf.add((byte)((val >> 8) & 0xff));
				buf.add((byte)((val >> 16) & 0xff));
				buf.add((byte)((val >> 24) & 0xff));
				}
			else
				{
				// Large values get a lone tag byte followed by the plain 32-bit value, five bytes
				// in all.
				buf.add((byte)(4));
				buf.add((byte)((aValue) & 0xff));
				buf.add((byte)((aValue >> 8) & 0xff));
				buf.add((byte)((aValue >> 16) & 0xff));
				buf.add((byte)((aValue >> 24) & 0xff));
				}
			}
		
		public void writeInt(final int aValue)
			{
			// A negative int becomes 0xF0000000 | its low 28 bits, which is at least 0x20000000
			// and so always takes the 5-byte form. For example, -1 gives 0xFFFFFFFF, which
			// TReader2.nextInt casts back to -1.
			if (aValue >= 0)
				writeUint32(aValue);
			else
				writeUint32(0xF0000000L | (0x0FFFFFFF & aValue));			
			}
				
		public void writeStringUncheck(String aValue)
			{				
			// Writes raw chars with no count, so the reader must already know the length, as
			// TReader2.nextString(int) does.
			TWriter.writeString(aValue, iBuffer, aValue.length());
			}

		public void writeStringCheck(String aValue)
			{				
			writeInt(0); // checker
			// A null is written as length 0, so it reads back as "".
			if (aValue == null)
				{				
				writeInt(0);
				}
			else
				{
				writeInt(aValue.length());
				writeStringUncheck(aValue);
				}
			}
		
		public void writePoint(final Point aPoint)
			{
			// Written as two variable-length ints, x then y, in the order TReader2.nextPoint reads
			// them.
			writeInt(aPoint.x);
			writeInt(aPoint.y);
			}
		}
