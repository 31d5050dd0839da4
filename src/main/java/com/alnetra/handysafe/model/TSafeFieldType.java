/*
 * Seven field type codes, a many-to-one map from types onto four indices, a reverse map that picks
 * one type per index, and readable names for each type.
 */
package com.alnetra.handysafe.model;

public final class TSafeFieldType
	{
	public static final int ESafeFieldText = 0;
	public static final int ESafeFieldNumber = 1;
	public static final int ESafeFieldPhone = 2;
	public static final int ESafeFieldDate = 3;
	public static final int ESafeFieldTime = 4;
	public static final int ESafeFieldNote = 5;
	public static final int ESafeFieldPassword = 6;
	public static final int ESafeFieldTypeCount = 7;
	

	public static int getIndexByType(int aType)
	{
	    // aType must be 0 to 6, otherwise the array access throws ArrayIndexOutOfBoundsException.
	    return sTypeIndex[aType];
	}
	
	public static int getTypeByIndex(int aIndex)
	{
	    // aIndex must be 0 to 3.
	    return sIndexType[aIndex];
	}

	/**
	 * Text and Note share index 0, Number and Phone share 1, Date and Time share 2, and Password
	 * is 3. The reverse map gives Text, Phone, Date and Password, so Number maps to 1 and comes
	 * back as Phone.
	 */
	private static final int[] sTypeIndex = {0, 1, 1, 2, 2, 0, 3};
	private static final int[] sIndexType = {0, 2, 3, 6};
	
    private static final String UNKNOWN = "Unknow";
    private static final String[] description = {"Text", "Number", "Phone",
        "Date", "Time", "Note", "Password", "Count"};

    /**
     * Accepts 0 to 7; 7 returns "Count" and anything else returns UNKNOWN.
     */
    public static String getDescription(int aType)
    {
        return (aType >= 0 && aType <= TSafeFieldType.ESafeFieldTypeCount ) ? description[aType] : UNKNOWN;
    }
	
	private TSafeFieldType()
			{		
			}
	}
