/*
 * Four color scheme indices, 0 to 3; ESchemeCount sizes per-scheme arrays such as
 * TBackgroundDef.iColors.
 */
package com.alnetra.handysafe.model;

public final class TColorScheme
{
	public static final int ENormalScheme = 0;
	public static final int EEmphisizedScheme = 1;
	public static final int EDimmedScheme = 2;
	public static final int EHighlightedScheme = 3;
	public static final int ESchemeCount = 4;
	
	private TColorScheme()
	{
		
	}
}
