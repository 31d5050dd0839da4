/*
 * Immutable text attributes: maximum width, maximum line count, font, color scheme and flags. The
 * change methods return modified copies, and LoadL and SaveL move the five fields through TReader2
 * and TWriter2 as variable-length ints. The class also holds flag, alignment, size and font height
 * constants.
 */
package com.alnetra.handysafe.model;

import java.io.IOException;

public final class TTextAttributes
{
	/**
	 * Vertical and prompt-on-top use separate bits, 0x01 and 0x02, so both can be set together as
	 * 0x03.
	 */
	public static final int KFlagVerticalOff = 0x00;
	public static final int KFlagVertical = 0x01;
	public static final int KFlagPromptOnTopOff = 0x00;
	public static final int KFlagPromptOnTop = 0x02;
	public static final int KFlagAlignLeft = 0x00;
	/**
	 * Alignment values 0 to 2 are selected with KFlagAlignMask 0x03, and KAlignCount gives their
	 * number.
	 */
	public static final int KFlagAlignCenter = 0x01;
	public static final int KFlagAlignRight = 0x02;
	public static final int KFlagAlignMask = 0x03;
	public static final int KAlignCount = 0x03;
	/**
	 * 0x78 covers bits 3 to 6.
	 */
	public static final int KBasePointMask = 0x78;
	public static final int KMinLayout = TLayout.EHorValueTop0Layout;
	public static final int KMaxLayout = TLayout.EHorValueTop0Layout;
	public static final int KFlagRightAlignedOff = 0;
	public static final int KFlagRightAligned = 4;
	public static final int KFlagFixedWidth = 4;

	public static final int KPhisicalCx = 8560;
	public static final int KPhisicalCy = 5398;
	public static final int KPhisicalR = 315;
	public static final int KConvCx = 100;
	/**
	 * KConvCx:KConvCy = 100:63, about 1.587, which is close to KPhisicalCx:KPhisicalCy =
	 * 8560:5398, about 1.586.
	 */
	public static final int KConvCy = 63;
	public static final int KConvR = 3;

	public static final int KDenceFontHeight = 5;
	public static final int KNormalFontHeight = 7;
	public static final int KEmphisizedFontHeight = 7;
	public static final int KTitleFontHeight = 7;

	/**
	 * All five fields are final, so the change methods build a new instance instead of altering
	 * this one.
	 */
	public final int iMaxWidth;
	public final int iMaxLineCount;
	public final int iFont;
	public final int iColorScheme;
	public final int iFlags;

	/**
	 * A shared default instance; since its fields are final, callers cannot alter it.
	 */
	public static final TTextAttributes sDefaultTextAttributes = new TTextAttributes();

	public TTextAttributes()
	{
		// Defaults are a maximum width of 20, two lines, the normal font and scheme, and no flags.
		this(20, 2, TFont.ENormalFont, TColorScheme.ENormalScheme, 0);
	}

	public TTextAttributes(final int aMaxWidth, final int aMaxLineCount, final int aFont, final int aColorScheme)
	{
		this(aMaxWidth, aMaxLineCount, aFont, aColorScheme, 0);
	}

	public TTextAttributes(final int aMaxWidth, final int aMaxLineCount, final int aFont, final int aColorScheme,
			final int aFlags)
	{
		iMaxWidth = aMaxWidth;
		iMaxLineCount = aMaxLineCount;
		iFont = aFont;
		iColorScheme = aColorScheme;
		iFlags = aFlags;
	}

	public TTextAttributes changeMaxWidth(final int aMaxWidth)
	{
		// Only the width is replaced and this instance is untouched, so chained calls such as
		// changeFont(f).changeColorScheme(s) each create a new object.
		return new TTextAttributes(aMaxWidth, iMaxLineCount, iFont, iColorScheme, iFlags);
	}

	public TTextAttributes changeMaxLineCount(final int aMaxLineCount)
	{
		return new TTextAttributes(iMaxWidth, aMaxLineCount, iFont, iColorScheme, iFlags);
	}

	public TTextAttributes changeFont(final int aFont)
	{
		return new TTextAttributes(iMaxWidth, iMaxLineCount, aFont, iColorScheme, iFlags);
	}

	public TTextAttributes changeColorScheme(final int aColorScheme)
	{
		return new TTextAttributes(iMaxWidth, iMaxLineCount, iFont, aColorScheme, iFlags);
	}

	/**
	 * Reads five ints in the same order SaveL writes them. No range checks are made, so a font or
	 * scheme outside its constants is accepted, and a short buffer raises IOException.
	 */
	public static TTextAttributes LoadL(TReader2 aReader) throws IOException
	{
		final int maxWidth = aReader.nextInt();
		final int maxLineCount = aReader.nextInt();
		final int font = aReader.nextInt();
		final int colorScheme = aReader.nextInt();
		final int flags = aReader.nextInt();
		return new TTextAttributes(maxWidth, maxLineCount, font, colorScheme, flags);
	}

	/**
	 * The field order here must match LoadL, or the values load into the wrong fields.
	 */
	public void SaveL(TWriter2 aWriter)
	{
		aWriter.writeInt(iMaxWidth);
		aWriter.writeInt(iMaxLineCount);
		aWriter.writeInt(iFont);
		aWriter.writeInt(iColorScheme);
		aWriter.writeInt(iFlags);
	}

	@Override
	public String toString()
	{
		return "TTextAttributes [iColorScheme=" + iColorScheme + ", iFlags=" + iFlags + ", iFont=" + iFont
				+ ", iMaxLineCount=" + iMaxLineCount + ", iMaxWidth=" + iMaxWidth + "]";
	}

}
