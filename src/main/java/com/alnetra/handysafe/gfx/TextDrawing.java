/*
 * Breaks text into lines that fit a width, using Paint.breakText, and draws them top to bottom
 * within a clip, each on a background-coloured band behind its text.
 */
package com.alnetra.handysafe.gfx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class TextDrawing {	
	
	/**
	 * One shared buffer, refilled by every drawText call.
	 */
	private static final Paint.FontMetrics sFontMetrics = new Paint.FontMetrics();
	
	/**
	 * aWidth is a one-element in/out array whose sign is kept. A single-line result replaces it
	 * with the measured text width carrying that sign; no lines give one empty line and width 0.
	 * Lines past aMaxLines are dropped but the text is still consumed, and the loop stops when
	 * breakText fits nothing.
	 */
	public static String[] wrapText(String aText, final Paint aPaint, int aMaxLines, float[] aWidth) {
		
		ArrayList<String> res = new ArrayList<String>();
		float width = Math.abs(aWidth[0]);
		float sign = Math.signum(aWidth[0]);
		
		int i = aPaint.breakText(aText, true, width, null);
		
		while(i>0 && i <= aText.length()) {
			if(res.size() < aMaxLines) {
				res.add(aText.substring(0,i));
			}
			
			if(i == aText.length())
				break;
			aText = aText.substring(i);
			i = aPaint.breakText(aText, true, width, null);
		}
		
		if(res.size() == 1) {
			aWidth[0] = aPaint.measureText(res.get(0))*sign;
		}
		
		if(res.size() == 0) {
			res.add("");
			aWidth[0] = 0;
		}
		
		return res.toArray(new String[res.size()]);
	}
	
	/**
	 * If the rect has height or width less then zero this function flip the points
	 * 
	 * @param rect
	 */
	public static void normalize(RectF rect) {
		if(rect.width() < 0) {
			float t = rect.left;
			rect.left = rect.right;
			rect.right = t;
		}
		
		if(rect.height() < 0) {
			float t = rect.top;
			rect.top = rect.bottom;
			rect.bottom = t;
		}
	}
	
	public static void drawWrappedText(Canvas aGc, String[] aLines, final Paint aPaint, int backColor, 
			final PointF p, final float aLineWidth, final float aLineHeight, RectF aClip, Paint.Align aAlign) {
		
		int c = aLines.length;
		// Normalising lets a negative aLineWidth, as from mirrored layouts, extend left of p.
		RectF r = new RectF(p.x,p.y,p.x+aLineWidth,p.y+(c*aLineHeight)+((c-1)*0));
		normalize(r);
		
		float pt = aClip.top;
		float pb = aClip.bottom;
		float pl = aClip.left;
		float pr = aClip.right;
		
		// intersect narrows aClip in place; the saved edges restore it after drawing, and a failed
		// intersect leaves it unchanged.
		if(aClip.intersect(r)) {
			r.bottom = r.top + aLineHeight;
			final Paint.Align oldAlign = aPaint.getTextAlign();
			aPaint.setTextAlign(aAlign);
			
			for(int i=0;i<c;i++) {
				if(RectF.intersects(aClip, r))
					drawText(aGc,backColor,aLines[i],aPaint,r);
				r.offset(0, aLineHeight);
			}
			
			aPaint.setTextAlign(oldAlign);
			aClip.set(pl,pt,pr,pb);
		}
	}

	private static void drawText(Canvas aGc, int backColor, final String aText, final Paint aPaint, RectF r) {
		Paint.Align lAlign = aPaint.getTextAlign();
		
		aPaint.getFontMetrics(sFontMetrics);
		
		// The band height runs from the top of the font to its descent; the text baseline sits at
		// r.bottom.
		final float h = Math.abs(sFontMetrics.top)- Math.abs(sFontMetrics.descent);
		
		int color = aPaint.getColor();
		aPaint.setColor(backColor);
		aGc.drawRect(r.left,r.bottom-h, r.right, r.bottom, aPaint);
		aPaint.setColor(color);
		
		if(lAlign.equals(Paint.Align.LEFT)) {
			aGc.drawText(aText, r.left, r.bottom, aPaint);
		}
		else if(lAlign.equals(Paint.Align.CENTER)) {
			aGc.drawText(aText, (r.left+r.right)/2.0f, r.bottom, aPaint);
		}
		else {
			aGc.drawText(aText, r.right, r.bottom, aPaint);
		}
	}
		
}
