/*
 * Layout codes 0 to 47, arranged as six groups of eight. Each code number encodes its layout:
 * value / 8 gives the group digit in the name and value % 8 gives the variant within that group.
 * ELayoutCount is the number of codes.
 */
package com.alnetra.handysafe.model;

public class TLayout
	{
	/**
	 * Within a group, bit 0 picks Hor (0) or Ver (1), bit 1 picks Value (0) or Prompt (1), and bit
	 * 2 picks Top/Left (0) or Bottom/Right (1); Hor pairs with Top/Bottom and Ver pairs with
	 * Left/Right.
	 */
	public static final int EHorValueTop0Layout = 0;
	public static final int EVerValueLeft0Layout = 1;
	public static final int EHorPromptTop0Layout = 2;
	public static final int EVerPromptLeft0Layout = 3;
	public static final int EHorValueBottom0Layout = 4;
	public static final int EVerValueRight0Layout = 5;
	public static final int EHorPromptBottom0Layout = 6;
	public static final int EVerPromptRight0Layout = 7;
    /**
     * Each later group repeats the same eight names with the next digit, adding 8 each time.
     * Example: 29 = 3*8 + 5 is group 3, variant 5 = bits 101, which is Ver, Value, Right, so
     * EVerValueRight3Layout.
     */
    public static final int EHorValueTop1Layout = 8;
    public static final int EVerValueLeft1Layout = 9;
    public static final int EHorPromptTop1Layout = 10;
    public static final int EVerPromptLeft1Layout = 11;
    public static final int EHorValueBottom1Layout = 12;
    public static final int EVerValueRight1Layout = 13;
    public static final int EHorPromptBottom1Layout = 14;
    public static final int EVerPromptRight1Layout = 15;
    public static final int EHorValueTop2Layout = 16;
    public static final int EVerValueLeft2Layout = 17;
    public static final int EHorPromptTop2Layout = 18;
    public static final int EVerPromptLeft2Layout = 19;
    public static final int EHorValueBottom2Layout = 20;
    public static final int EVerValueRight2Layout = 21;
    public static final int EHorPromptBottom2Layout = 22;
    public static final int EVerPromptRight2Layout = 23;
    public static final int EHorValueTop3Layout = 24;
    public static final int EVerValueLeft3Layout = 25;
    public static final int EHorPromptTop3Layout = 26;
    public static final int EVerPromptLeft3Layout = 27;
    public static final int EHorValueBottom3Layout = 28;
    public static final int EVerValueRight3Layout = 29;
    public static final int EHorPromptBottom3Layout = 30;
    public static final int EVerPromptRight3Layout = 31;
    public static final int EHorValueTop4Layout = 32;
    public static final int EVerValueLeft4Layout = 33;
    public static final int EHorPromptTop4Layout = 34;
    public static final int EVerPromptLeft4Layout = 35;
    public static final int EHorValueBottom4Layout = 36;
    public static final int EVerValueRight4Layout = 37;
    public static final int EHorPromptBottom4Layout = 38;
    public static final int EVerPromptRight4Layout = 39;
    public static final int EHorValueTop5Layout = 40;
    public static final int EVerValueLeft5Layout = 41;
    public static final int EHorPromptTop5Layout = 42;
    public static final int EVerPromptLeft5Layout = 43;
    public static final int EHorValueBottom5Layout = 44;
    public static final int EVerValueRight5Layout = 45;
    public static final int EHorPromptBottom5Layout = 46;
    public static final int EVerPromptRight5Layout = 47;
    /**
     * Equals 6 * 8, one past the last code 47.
     */
    public static final int ELayoutCount = 48;
    
    /**
     * The private constructor keeps this a holder of constants only.
     */
    private TLayout()
		{			
		}
	}
