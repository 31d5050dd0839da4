/*
 * Builds the byte layout that TReader parses. Values are appended low byte first to a growable
 * list, and getBytes copies the list into an array. Strings are truncated to the length their
 * prefix can hold; short strings are padded to an even offset and notes are not.
 */
package com.alnetra.handysafe.model;

import java.util.ArrayList;

public class TWriter
{
	/**
	 * Filler for the alignment byte; TReader skips it without checking its value.
	 */
	private static final byte PADDING_BYTE = (byte)0xAB; 
	private ArrayList<Byte> iBuffer = new ArrayList<Byte>();
	
	public byte[] getBytes()
			{
			final ArrayList<Byte> buf = iBuffer;
			if (buf.isEmpty())
				throw new NullPointerException("Buffer is empty");
			final int count = buf.size();
			final byte[] res = new byte[count];
			for(int i=0;i<count;i++)
				res[i] = buf.get(i);

			return res;
			}
	
	public void writeUnsignedShort(int aValue)
			{
			final ArrayList<Byte> buf = iBuffer;
			buf.add((byte)(aValue & 0xff));
			// Low byte first, matching TReader.nextUnsignedShort; any bits above 16 are dropped.
			buf.add((byte)(aValue >> 8 & 0xff));
			}

	public void writeString(String aValue)
			{
			final ArrayList<Byte> buf = iBuffer;
			// Longer strings are cut to 255 chars, the most a one-byte count holds; a 300-char
			// string stores 255.
			final int length = Math.min(aValue.length(), 255);
			buf.add((byte)(length & 0xff));
		
			if (length == 0)
				return;
			// string data is aligned to an even offset
			if ((buf.size() & 0x1) == 1)
				buf.add(PADDING_BYTE);
						
			// The offset is measured from the start of this writer's buffer, which matches
			// TReader's positions when the bytes are read from offset 0.
			writeString(aValue, buf, length);			
			}
	
	public void writeNote(String aValue)
			{
			final ArrayList<Byte> buf = iBuffer;
			// 65535 is the most the two-byte count holds, and notes get no padding.
			final int length = Math.min(aValue.length(), 65535);
			
			writeUnsignedShort(length);
			if (length == 0)
				return;
			
			writeString(aValue, buf, length);			
			}

	/**
	 * Writes the first length chars as UTF-16, low byte first; length must not exceed
	 * aValue.length().
	 */
	static void writeString(String aValue, ArrayList<Byte> buf, final int length)
	{
		final char[] chars = aValue.toCharArray();
		for(int i=0;i<length;i++)
		 {
		 final int v = chars[i];
		 buf.add((byte)(v & 0xff));
		 buf.add((byte)(v >> 8 & 0xff));
		 }
	}
	
	
}
