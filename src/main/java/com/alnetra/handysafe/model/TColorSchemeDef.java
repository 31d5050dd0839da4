/*
 * Foreground and background color values for one color scheme entry.
 */
package com.alnetra.handysafe.model;

public final class TColorSchemeDef
{
	public int iForeground;
	public int iBackground;
}
