/*
 * Parses and checks serial numbers of two 8-character parts joined by a hyphen. Each character of
 * the 32-symbol alphabet carries 5 bits, so each part packs into the low 40 bits of a long, with
 * its first character lowest. Validity compares a stored 8-bit checksum in part two with one
 * computed from both numbers, and reads fields from part one after XOR with a fixed constant.
 * Malformed input resets everything through Clear.
 */
package com.alnetra.drm;

public class TSerialNumber {

	private static final String KValidChars = "0123456789ABCDEFGHJKMNPQRSTUWXYZ";	
	private static final int KBitsPerChar = 5;
	private static final long KCharMask = 0x1FL;
		
	private static final long PART1_XOR = 0x63AF26B703A8AA29L;
	
	
	private long iPart1Num;
	private long iPart2Num;
	
	private String iPart1Text;
	private String iPart2Text;

	
	TSerialNumber() {
		Clear();
	}
	
	TSerialNumber(String aSerialNumber) {
		Set(aSerialNumber);
	}

	TSerialNumber(byte[] aSerialNumber) {
		Set(aSerialNumber);
	}
	

	void Set(String aSerialNumber) {
		int sepPos = aSerialNumber.indexOf('-');
		if (sepPos < 0) {
			Clear();
		}
		else {		
			String part1 = aSerialNumber.substring(0, sepPos);
			// Everything after the first hyphen goes to part two, so any further hyphen fails the
			// 8-character check.
			String part2 = aSerialNumber.substring(sepPos + 1, aSerialNumber.length());
			Set(part1, part2);
		}
	}
	
	void Set(String aPart1, String aPart2) {

		if (aPart1.length() != 8 || aPart2.length() != 8) {
			Clear();
			return;
		}
		
		iPart1Text = aPart1;		
		iPart2Text = aPart2;
		iPart1Num = iPart2Num = 0;

		long mask = KCharMask;
		int length = aPart1.length();
		
		for (int i = 0; i < length; i++) {
			
			int char1Code = CharCode(aPart1.charAt(i));
			int char2Code = CharCode(aPart2.charAt(i));
			if (char1Code == -1 || char2Code == -1) {
				Clear();
				return;
			}
			
			// The shift binds before the AND, so a code of 3 at i = 2 lands in bits 10–14 as 3 <<
			// 10.
			iPart1Num = (iPart1Num & ~mask) | ((long)char1Code << (i * KBitsPerChar) & mask);
			iPart2Num = (iPart2Num & ~mask) | ((long)char2Code << (i * KBitsPerChar) & mask);

			mask = mask << KBitsPerChar; 
		}		
	}

	
	void Set(byte[] aSerialNumber) {
		String serialNumber = new String(aSerialNumber);
		// 17 is 8 + hyphen + 8, with bytes decoded in the platform default charset.
		if (serialNumber.length() != 17) {
			Clear();
		}
		else {
			Set(serialNumber);
		}
	}
	
	void Set(byte[] aPart1, byte[] aPart2) {
		String part1Text = new String(aPart1);
		String part2Text = new String(aPart2);
		if (part1Text.length() == 8 && part2Text.length() == 8) {
			Set(part1Text, part2Text);			
		}
		else {
			Clear();
		}
	}
	
	
	String AsText() {
		return iPart1Text + "-" + iPart2Text;
	}
	
	boolean IsValid() {
		return CheckCrc() && (ProductIds() & 0x1) != 0 && PlatformId() == 2;
	}

	boolean IsOem() {
		return IsValid() && ((iPart1Num ^ PART1_XOR) >> 39 & 0x1) != 0;
	}
	
	

	static boolean IsEqual(TSerialNumber aOne, TSerialNumber aAnother) {
		// Only the numbers are compared, so "a1..." and "A1..." are equal.
		return aOne.iPart1Num == aAnother.iPart1Num && aOne.iPart2Num == aAnother.iPart2Num;
	}
	
	private void Clear() {
		iPart1Num = iPart2Num = 0;
		iPart1Text = iPart2Text = "";
	}
	
	private static int CharCode(char aChar) {
		char ch = Character.toUpperCase(aChar);
		return KValidChars.indexOf(ch);
	}
		
	
	private long ProductIds() {
		return (iPart1Num ^ PART1_XOR) & 0x7FFFFFFFFL;
	}
	
	private int PlatformId() {
		return (int)((iPart1Num ^ PART1_XOR) >> 35 & 0xF);
	}

		
	/**
	 * Bits 20–27 of part two, outside the bits CheckCrc reads from it.
	 */
	private int Crc() {
		return (int)(iPart2Num >> 20 & 0xFF);
	}
	
	
	private boolean CheckCrc() {
		
		long crc = 0x7;

		int j;
		
		for (j = 0; j < 5; j++)
			crc = (crc << 1) + ((iPart1Num & 0xFFL << j * 8) >> j * 8);
		for (j = 0; j < 2; j++) 
			crc = (crc << 1) + ((iPart2Num & 0xFF << j * 8) >> j * 8);
		// j is 2 here, so bits 8–15 of part two are added a second time.
		crc = (crc << 1) + ((iPart2Num & 0xFF << j * 4) >> j * 4);
		
		return (crc & 0xFF) == Crc();
	}
}
