/*
 * Holds only the image resource id of a foreground.
 */
package com.alnetra.handysafe.model;

public final class TForegroundDef
{
	public int iImageResourceId;
}
