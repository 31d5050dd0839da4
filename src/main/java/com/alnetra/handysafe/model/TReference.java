/*
 * Reference codes 0 to 10: EAbsolute, then Previous and Occupied codes for the Tl, Tr, Bl and Br
 * corners, plus Previous L and R. Unlike the reference values in ModelDef, these are plain
 * consecutive codes, not nibbles.
 */
package com.alnetra.handysafe.model;

public final class TReference
	{
	public static final int EAbsolute = 0x0000;
	public static final int EPreviousTl = 0x0001;
	public static final int EPreviousTr = 0x0002;
	public static final int EPreviousBl = 0x0003;
	public static final int EPreviousBr = 0x0004;
	public static final int EPreviousL = 0x0005;
	public static final int EPreviousR = 0x0006;
	public static final int EOccupiedTl = 0x0007;
	public static final int EOccupiedTr = 0x0008;
	public static final int EOccupiedBl = 0x0009;
	public static final int EOccupiedBr = 0x000a;
	
	private TReference()
			{		
			}
	}
