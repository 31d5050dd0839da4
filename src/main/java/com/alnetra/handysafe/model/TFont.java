/*
 * Four font indices, 0 to 3, with EFontCount as their number; TTextAttributes stores one in iFont.
 */
package com.alnetra.handysafe.model;

public final class TFont
{
	public static final int ENormalFont = 0;
	public static final int EEmphisizedFont = 1;
	public static final int ETitleFont = 2;
	public static final int EDenceFont = 3;
	public static final int EFontCount = 4;
	
	private TFont()
	{
		
	}
}
