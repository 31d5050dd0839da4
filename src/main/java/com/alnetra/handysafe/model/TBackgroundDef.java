package com.alnetra.handysafe.model;

public final class TBackgroundDef
{
	public int iImageResourceId;
	// one color pair per color scheme
	public TColorSchemeDef[] iColors;

	public TBackgroundDef()
	{
		// One slot per scheme; the slots stay null until they are filled.
		iColors = new TColorSchemeDef[TColorScheme.ESchemeCount];
	}

}
