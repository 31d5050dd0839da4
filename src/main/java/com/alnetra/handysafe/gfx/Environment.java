/*
 * Holds the drawing resources for a form: one Paint per font id, sized from a target height, plus
 * foreground and background definitions whose scheme colors and image resource ids callers read
 * and overwrite. The constructor allocates the color entries and the paint array, then applies
 * built-in default colors and images. ScaleL must run before Paint or HeightInPixels, because
 * until then every paint slot is null. SetForeAndBackgroundResourceIdL replaces the defaults with
 * looked-up XML definitions.
 */
package com.alnetra.handysafe.gfx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.TBackgroundDef;
import com.alnetra.handysafe.model.TColorScheme;
import com.alnetra.handysafe.model.TColorSchemeDef;
import com.alnetra.handysafe.model.TFont;
import com.alnetra.handysafe.model.TForegroundDef;
import com.alnetra.handysafe.model.TTextAttributes;
import com.alnetra.handysafe.model.XmlImport;

import java.io.IOException;

public class Environment {
	public Paint Paint(int aFontId)
	{				
		// Returns null if ScaleL has not run yet.
		return iPaints[aFontId];
	}

	public float HeightInPixels(int aFontId)
	{	
		return iPaints[aFontId].getTextSize();
	}
	
	// Font height in conversion units
	public static int HeightInConvUnits(int aFontId)
	{
		return heights[aFontId]; 
	}

	public int ForegroundColor(int aScheme) {
		return iBackground.iColors[aScheme].iForeground;
	}
	public int BackgroundColor(int aScheme) {
		return iBackground.iColors[aScheme].iBackground;
	}

	
	public void SetForegroundColor(int aScheme, int aColor) {
		iBackground.iColors[aScheme].iForeground = aColor;
	}
	public void SetBackgroundColor(int aScheme, int aColor) {
		iBackground.iColors[aScheme].iBackground = aColor;
	}
		
	public void ScaleL(int aWidth, int aHeight) {
		// All slots are cleared first, so each font's Paint is rebuilt from scratch.
		ReleaseFonts();
		
		// Calculate correct font heights
		InitializeFontL(TFont.ENormalFont, new Paint(), aHeight * (float)heights[TFont.ENormalFont] / TTextAttributes.KConvCy);
		InitializeFontL(TFont.EEmphisizedFont, new Paint(), aHeight * (float)heights[TFont.EEmphisizedFont] / TTextAttributes.KConvCy);
		Paint boldPaint = new Paint(); 
		boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		InitializeFontL(TFont.ETitleFont, boldPaint, aHeight * (float)heights[TFont.ETitleFont] / TTextAttributes.KConvCy);
		Paint italicPaint = new Paint();
		// The dense font takes the sans-serif typeface.
		italicPaint.setTypeface(Typeface.SANS_SERIF);
		InitializeFontL(TFont.EDenceFont, italicPaint, aHeight * (float)heights[TFont.EDenceFont] / TTextAttributes.KConvCy);
	}
	
	public int ForegroundImageResourceId() {
		return iForeground.iImageResourceId;
	}
	public int BackgroundImageResourceId() {
		return iBackground.iImageResourceId;
	}
	
	
	public void SetForeAndBackgroundResourceIdL(Context aCtx, int aForegroundId, int aBackgroundId, XmlImport.XmlDefinitions aDefs) throws IOException {   	
		XmlImport.XmlDefinitions defs;
		// Without supplied definitions, a fresh set is built from the context.
		if (aDefs==null)
			defs = new XmlImport.XmlDefinitions(aCtx);
		else
			defs = aDefs;
		
		// Each image id is reset to its default before its lookup. A failed lookup throws
		// IOException("Corrupt"), and if the foreground lookup fails the background lookup never
		// runs.
		iForeground.iImageResourceId = 0;
		if (!defs.LookupForegroundDef(aForegroundId, iForeground))
			throw new IOException("Corrupt");

		iBackground.iImageResourceId = R.drawable.blue2;
		if (!defs.LookupBackgroundDef(aBackgroundId, iBackground))
			throw new IOException("Corrupt");

		
	}
	

	
	/** Private member functions **/
	private void ResetImagesAndColors() {
    	iForeground.iImageResourceId = 0;
		iBackground.iImageResourceId = R.drawable.blue2;
		// Normal and emphasized schemes get a fully transparent background (alpha 0), while dimmed
		// and highlighted get black at alpha 32.
		iBackground.iColors[TColorScheme.ENormalScheme].iForeground = Color.rgb(0xff, 0xff, 0xff);
		iBackground.iColors[TColorScheme.ENormalScheme].iBackground = Color.argb(0, 0, 0, 0);

		iBackground.iColors[TColorScheme.EEmphisizedScheme].iForeground = Color.rgb(0xff, 0xff, 0xff);
		iBackground.iColors[TColorScheme.EEmphisizedScheme].iBackground = Color.argb(0, 0, 0, 0);

		iBackground.iColors[TColorScheme.EDimmedScheme].iForeground = Color.rgb(0xd0, 0xd0, 0xd0);
		iBackground.iColors[TColorScheme.EDimmedScheme].iBackground = Color.argb(32, 0, 0, 0);

		iBackground.iColors[TColorScheme.EHighlightedScheme].iForeground = Color.rgb(0xff, 0xff, 0xff);
		iBackground.iColors[TColorScheme.EHighlightedScheme].iBackground = Color.argb(32, 0, 0, 0);		
	}
	private void ReleaseFonts() {
		for (int i=0; i<iPaints.length; i++)
			iPaints[i] = null;
	}
	private void InitializeFontL(int aFontId, Paint aPaint, float aHeight) {
			
		
		// The passed Paint becomes the slot's own, with anti-aliasing on and a text size in
		// pixels.
		aPaint.setAntiAlias(true);
		aPaint.setTextSize(aHeight);

		
		iPaints[aFontId] = aPaint;
	}

	
	
	public Environment() {
		
    	
		// Allocate the background def colors
		for (int i=0; i<iBackground.iColors.length; i++) {
			// Each scheme entry gets its own TColorSchemeDef before ResetImagesAndColors writes
			// colors into it.
			iBackground.iColors[i] = new TColorSchemeDef();
		}
		
		// Allocate the fonts
		iPaints = new Paint[TFont.EFontCount];

		this.ResetImagesAndColors();
	}
	
	private Paint[] iPaints;
	private TForegroundDef iForeground = new TForegroundDef();
	private TBackgroundDef iBackground = new TBackgroundDef();
	/**
	 * Heights in conversion units, indexed by the same font ids that ScaleL uses.
	 */
	private final static int[] heights = new int[] {TTextAttributes.KNormalFontHeight, TTextAttributes.KEmphisizedFontHeight, TTextAttributes.KTitleFontHeight, TTextAttributes.KDenceFontHeight};

	
}
