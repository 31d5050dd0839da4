/*
 * Record format word: the low byte (EMaskType) holds a format code from 0 to 5 and the high byte
 * (EMaskFlag) holds flags. Example: 0x0105 & 255 = 5 and 0x0105 & 0xFF00 = EFlagVirtual.
 */
package com.alnetra.handysafe.model;

public final class TRecordFormat
	{
	// Formats
	public static final int EFormatCard1 = 0x0000;
	public static final int EFormatFolder = 0x0001;
	public static final int EFormatCard2 = 0x0002;
	public static final int EFormatTemplateFolder = 0x0003;
	public static final int EFormatLink = 0x0004;	
	public static final int EFormatGraphicalCard = 0x0005;
	
	public static final int EFlagVirtual = 0x0100;
	
	public static final int EMaskType = 255;
	public static final int EMaskFlag = 0xFF00;
	
	private TRecordFormat()
			{		
			}	
	}
