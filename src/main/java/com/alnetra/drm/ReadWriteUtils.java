package com.alnetra.drm;

import android.text.format.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ReadWriteUtils
{
	
	private static final byte[] sBuf = new byte[4]; 
	private static final byte[] sBuf2 = new byte[8]; 
	
	private ReadWriteUtils()
	{
	}

	static void WriteIntL(OutputStream aFile, int aInt) throws IOException
	{
		
		sBuf[0] = (byte) ((aInt) & 0xFF );
		sBuf[1] = (byte) ((aInt >>> 8) & 0xFF);
		sBuf[2] = (byte) ((aInt >>> 16) & 0xFF);
		sBuf[3] = (byte) ((aInt >>> 24) & 0xFF);
	    aFile.write(sBuf);
	}
	static void WriteTimeL(OutputStream aFile, Time aTime) throws IOException
	{
		long t = aTime.toMillis(false);
		sBuf2[0] = (byte)((t) & 0xFF);
		sBuf2[1] = (byte)((t >>> 8) & 0xFF);
		sBuf2[2] = (byte)((t >>> 16) & 0xFF);
		sBuf2[3] = (byte)((t >>> 24) & 0xFF);
		sBuf2[4] = (byte)((t >>> 32) & 0xFF);
		sBuf2[5] = (byte)((t >>> 40) & 0xFF);
		sBuf2[6] = (byte)((t >>> 48) & 0xFF);
		sBuf2[7] = (byte)((t >>> 56) & 0xFF);
	    aFile.write(sBuf2);
	}
	static void WriteStringL(OutputStream aFile, String s) throws IOException
	{
		try
		{
			byte[] buf = s.getBytes("UTF-16");
			WriteIntL(aFile, buf.length);
			aFile.write(buf);
		} 
		catch (UnsupportedEncodingException e)
		{
			throw new AssertionError();
		}
	}

	static int ReadIntL(InputStream aFile) throws IOException
	{
		aFile.read(sBuf);
		return (sBuf[0] & 0xFF) | ((sBuf[1]& 0xFF)<<8) | ((sBuf[2]& 0xFF)<<16) | ((sBuf[3]& 0xFF)<<24);
	}

	static Time ReadTimeL(InputStream aFile) throws IOException
	{
		aFile.read(sBuf2);
		long t = ((sBuf2[0]& 0xFF)) | ((long) (sBuf2[1]& 0xFF)<<8) | ((long) (sBuf2[2]& 0xFF)<<16) | ((long) (sBuf2[3]& 0xFF)<<24)
		| ((long) (sBuf2[4]& 0xFF)<<32) | ((long) (sBuf2[5]& 0xFF)<<40) | ((long) (sBuf2[6]& 0xFF)<<48) | ((long) (sBuf2[7]& 0xFF)<<56);
		Time ans = new Time();
		ans.set(t);
		return ans;
	}

	static String ReadStringL(InputStream aFile) throws IOException
	{
		int len = ReadIntL(aFile);
		byte[] buf = new byte[len];
		aFile.read(buf);
		return new String(buf, "UTF-16");
	}
}
