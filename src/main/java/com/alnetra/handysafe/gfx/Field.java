/*
 * Lays out and paints one prompt/value text pair on an Android canvas, and keeps the two pixel
 * rectangles it last drew. Draw wraps both texts to their scaled maximum widths and combines their
 * sizes, stacked or side by side depending on the layout's vertical flag. It places the pair at
 * the scaled position, shifted by an anchor taken from the previously drawn field or from an
 * occupied rectangle. Per-part offsets come from a 48-entry layout table, a one-unit gap is
 * inserted, and each part is painted with its own font and colour scheme. TakenRect, HitTest and
 * the next field's anchoring all read the rectangles stored by Draw, so Draw must run for this
 * field first in each pass.
 */
package com.alnetra.handysafe.gfx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.TColorScheme;
import com.alnetra.handysafe.model.TTextAttributes;

public class Field {
	private PointF iPosition = new PointF();
	private String iPrompt = "";
	private String iValue = "";
	private TTextAttributes iPromptAttributes = TTextAttributes.sDefaultTextAttributes;
	private TTextAttributes iValueAttributes =  TTextAttributes.sDefaultTextAttributes;
	private RectF iPromptRect = new RectF();
	private RectF iValueRect = new RectF();
	/**
	 * Layout code: its bits are tested as flags, and the whole value also indexes the offset
	 * table, which only has entries for 0 to 47.
	 */
	private int iLayout;
	private int iOrdinal = -1;
	/**
	 * Packs an x reference and a y reference, which are separated with the ModelDef masks in
	 * CalculateReferenceOffset.
	 */
	private int iReference;
	/**
	 * One-element in/out buffer for wrapText: the maximum width is stored before the call and read
	 * back afterwards as the width used. It is shared by the prompt and value passes, so it must
	 * be reloaded before each call.
	 */
	private float[] iTmp = new float[1];
	private boolean mIsPasswordField;
	
	/**
	 * Returns the live point, so changing it moves the field for the next Draw.
	 */
	public PointF Position() { return iPosition; }
	int Layout() { return iLayout; }
	String Prompt() { return iPrompt; }
	/**
	 * A password field's value becomes four asterisks whatever its length, unless passwords are
	 * shown; an empty value stays empty so a blank field does not look filled.
	 */
	String Value(boolean isShowPasswords) { return !mIsPasswordField ? iValue : isShowPasswords ? iValue : (iValue.length() == 0 ? iValue : "****"); }
	TTextAttributes PromptAttributes() { return iPromptAttributes; }
	TTextAttributes ValueAttributes() { return iValueAttributes; }
	int Reference() { return iReference; }
	int Ordinal() { return iOrdinal; }
	
	void SetPosition(float x, float y) { iPosition.x = x; iPosition.y = y; }
	void SetLayout(int aLayout) { iLayout = aLayout; }
	void SetPromptL(String aPrompt) { iPrompt = aPrompt; }
	void SetValueL(String aValue) { iValue = aValue; }
	void SetPromptAttributes(TTextAttributes aAttrs) { iPromptAttributes = aAttrs; }
	void SetValueAttributes(TTextAttributes aAttrs) { iValueAttributes = aAttrs; }
	void SetReference(int aRef) { iReference = aRef; }
	void SetOrdinal(int aOrdinal) { iOrdinal = aOrdinal; }
	
	void Draw(Canvas aGc, RectF aClip, Scale aScale, Environment aEnvironment, Field aPrev, RectF aTaken, boolean aHighlighted, boolean aMirrored, boolean aShowPasswords) {
		TTextAttributes aa = PromptAttributes();
		// The maximum width is in model units; only the width part of the scaled size is used as
		// the pixel limit.
		float pmw = Scale.TransformS(aa.iMaxWidth, 0, aScale).iWidth;
		iTmp[0] = pmw;
		String[] pr = TextDrawing.wrapText(Prompt(), aEnvironment.Paint(aa.iFont), aa.iMaxLineCount, iTmp);
		float pw = iTmp[0];
		// With the fixed-width flag the part takes its full maximum width instead of the measured
		// one.
		if ((aa.iFlags & TTextAttributes.KFlagFixedWidth) != 0)
			pw = pmw;
		TTextAttributes va = ValueAttributes();
		float vmw = Scale.TransformS(va.iMaxWidth, 0, aScale).iWidth;
		iTmp[0] = vmw;
		String[] vr = TextDrawing.wrapText(Value(aShowPasswords), aEnvironment.Paint(va.iFont), va.iMaxLineCount, iTmp);
		float vw = iTmp[0];
		if ((va.iFlags & TTextAttributes.KFlagFixedWidth) != 0)
			vw = vmw;
		// Block height is the wrapped line count times the font's pixel height, e.g. 3 lines at 20
		// px give 60.
		SizeF ps = new SizeF(pw, pr.length * aEnvironment.HeightInPixels(aa.iFont));
		SizeF vs = new SizeF(vw, vr.length * aEnvironment.HeightInPixels(va.iFont));
		SizeF sz = new SizeF();
		
		// The vertical flag stacks prompt and value; otherwise they sit side by side.
		if ((Layout() & TTextAttributes.KFlagVertical) != 0) {
			sz.iWidth = Math.max(ps.iWidth, vs.iWidth);
			sz.iHeight = ps.iHeight + vs.iHeight;
		} else {
			sz.iWidth = ps.iWidth + vs.iWidth;
			sz.iHeight = Math.max(ps.iHeight, vs.iHeight);
		}
		PointF tPos = Scale.Transform(Position().x, Position().y, aScale);
		// Displacement from the scaled origin to the chosen anchor; it is zero when there is no
		// previous field.
		PointF disp = CalculateReferenceOffset(aPrev, aTaken, aScale, aMirrored);
		tPos.offset(disp.x, disp.y);
		SizeF pOffset = CalculatePromptOffset(Layout(), sz, ps, vs);
		SizeF vOffset = CalculateValueOffset(Layout(), sz, ps, vs);
		// Stacked layouts always get a gap; side by side, the gap is skipped when either part has
		// zero width, so a missing prompt or value leaves no stray space.
		if ((Layout() & TTextAttributes.KFlagVertical) != 0) {
			MakeGap(Layout(), sz, pOffset, vOffset, aScale);
		} else if (ps.iWidth != 0 && vs.iWidth != 0) {
			MakeGap(Layout(), sz, pOffset, vOffset, aScale);
		}
		
		// Both rectangles are stored for TakenRect, HitTest and the next field's anchoring, and
		// they must be set before the heights below are overwritten.
		iPromptRect.left = tPos.x + pOffset.iWidth;
		iPromptRect.top = tPos.y + pOffset.iHeight;
		iPromptRect.right = iPromptRect.left + ps.iWidth;
		iPromptRect.bottom = iPromptRect.top + ps.iHeight;
		iValueRect.left = tPos.x + vOffset.iWidth;
		iValueRect.top = tPos.y + vOffset.iHeight;
		iValueRect.right = iValueRect.left + vs.iWidth;
		iValueRect.bottom = iValueRect.top + vs.iHeight;
		TextDrawing.normalize(iPromptRect);
		TextDrawing.normalize(iValueRect);
		// From here ps and vs hold a single line height for drawWrappedText, not the block height.
		ps.iHeight = aEnvironment.HeightInPixels(aa.iFont);
		vs.iHeight = aEnvironment.HeightInPixels(va.iFont);
		
		// Side by side, both rectangles stretch to the taller block and both parts use the larger
		// line height. Example: prompt 1 line of 20 px and value 2 lines of 16 px make both
		// rectangles 32 tall, with line height 20.
		if ((Layout() & TTextAttributes.KFlagVertical) == 0) {
			float h = Math.max(iValueRect.height(), iPromptRect.height());
			iValueRect.bottom = iValueRect.top + h;
			iPromptRect.bottom = iPromptRect.top + h;
			ps.iHeight = vs.iHeight = Math.max(ps.iHeight, vs.iHeight);
		}
		int scheme = PromptAttributes().iColorScheme;
		int fgcolor = aEnvironment.ForegroundColor(scheme);
		int bgcolor = aEnvironment.BackgroundColor(scheme);
		Paint p = aEnvironment.Paint(aa.iFont);
		p.setColor(fgcolor);
		TextDrawing.drawWrappedText(aGc, pr, p, bgcolor, new PointF(tPos.x + pOffset.iWidth, tPos.y + pOffset.iHeight), ps.iWidth, ps.iHeight, aClip, getAlign(aa.iFlags & TTextAttributes.KFlagAlignMask, aMirrored));
		// Highlighting replaces only the value's colour scheme; the prompt keeps its own.
		scheme = aHighlighted ? TColorScheme.EHighlightedScheme : ValueAttributes().iColorScheme;
		fgcolor = aEnvironment.ForegroundColor(scheme);
		bgcolor = aEnvironment.BackgroundColor(scheme);
		p = aEnvironment.Paint(va.iFont);
		p.setColor(fgcolor);
		TextDrawing.drawWrappedText(aGc, vr, p, bgcolor, new PointF(tPos.x + vOffset.iWidth, tPos.y + vOffset.iHeight), vs.iWidth, vs.iHeight, aClip, getAlign(va.iFlags & TTextAttributes.KFlagAlignMask, aMirrored));
	}
	
	/**
	 * Left alignment is the start edge and right the end edge; both swap when mirrored. Value 3
	 * always gives LEFT.
	 */
	private Paint.Align getAlign(int alignment, boolean aMirrored) {
		Paint.Align align;
		switch (alignment){
	    case TTextAttributes.KFlagAlignLeft:
	        align = aMirrored? Paint.Align.RIGHT : Paint.Align.LEFT;
	        break;
	    case TTextAttributes.KFlagAlignCenter:
	        align = Paint.Align.CENTER;
	        break;
	    case TTextAttributes.KFlagAlignRight:
	        align = aMirrored? Paint.Align.LEFT : Paint.Align.RIGHT;
	        break;
	    default:
	        align = Paint.Align.LEFT;
		}
		return align;
	}

	/**
	 * Grows the field by one scaled unit along the stacking axis and moves the prompt or value
	 * offsets to open that gap. Only layout bits 0x02, 0x08, 0x10, 0x20 and 0x40 select a case;
	 * any combination not listed, such as one with 0x40 set, changes only the size.
	 */
	private void MakeGap(int aLayout, SizeF aFieldSize, SizeF aPromptOffset, SizeF aValueOffset, Scale aScale) {
		SizeF sz = ((aLayout & TTextAttributes.KFlagVertical) != 0) ? Scale.TransformS(0, 1, aScale) : Scale.TransformS(1, 0, aScale);
		aFieldSize.iHeight += sz.iHeight;
		aFieldSize.iWidth += sz.iWidth;
		switch (aLayout & 0x7a) {
		// Cases 0, 8, 24 and 40 have no break, so they also run the prompt shift: with a 2 px
		// unit, the value offset moves by -2 and the prompt offset by +2.
		case 0:
		case 8:
		case 24:
		case 40:
			aValueOffset.iWidth -= sz.iWidth;
			aValueOffset.iHeight -= sz.iHeight;
		case 16:
		case 32:
			aPromptOffset.iWidth += sz.iWidth;
			aPromptOffset.iHeight += sz.iHeight;
			break;
		case 2:
		case 10:
		case 26:
		case 42:
			aPromptOffset.iWidth -= sz.iWidth;
			aPromptOffset.iHeight -= sz.iHeight;
			break;
		case 18:
		case 34:
			aValueOffset.iWidth += sz.iWidth;
			aValueOffset.iHeight += sz.iHeight;
			break;
		default:
			break;
		}		
	}

	// the value offset is the prompt offset of the inverted layout with prompt and value swapped
	private static SizeF CalculateValueOffset(int aLayout, SizeF aField, SizeF aPrompt, SizeF aValue) {
		// Flipping the prompt-on-top bit and swapping the prompt and value sizes lets one table
		// serve both parts.
		return CalculatePromptOffset(aLayout ^ TTextAttributes.KFlagPromptOnTop, aField, aValue, aPrompt);
	}

	/**
	 * Gives the prompt's offset from the anchored position for layout codes 0 to 47; any other
	 * code gets a default-constructed SizeF. Example: code 5 with a field 100 wide and a prompt 30
	 * wide gives x = 70, so the prompt ends at the field's far edge; code 2 with a value 40 wide
	 * gives x = -60.
	 */
	private static SizeF CalculatePromptOffset(int aLayout, SizeF aField, SizeF aPrompt, SizeF aValue) {
		SizeF res;
		switch (aLayout) {
		case 0: res = new SizeF(0, 0); break;
		case 1: res = new SizeF(0, 0); break;
		case 2: res = new SizeF(-aField.iWidth + aValue.iWidth, 0); break;
		case 3: res = new SizeF(0, -aField.iHeight + aValue.iHeight); break;
		case 4: res = new SizeF(0, aField.iHeight - aPrompt.iHeight); break;
		case 5: res = new SizeF(aField.iWidth - aPrompt.iWidth, 0); break;
		case 6: res = new SizeF(-aField.iWidth + aValue.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 7: res = new SizeF(aField.iWidth - aPrompt.iWidth, -aField.iHeight + aValue.iHeight); break;
		case 8: res = new SizeF(0, -aField.iHeight); break;
		case 9: res = new SizeF(-aField.iWidth, 0); break;
		case 10: res = new SizeF(-aField.iWidth + aValue.iWidth, -aField.iHeight); break;
		case 11: res = new SizeF(-aField.iWidth, -aField.iHeight + aValue.iHeight); break;
		case 12: res = new SizeF(0, -aPrompt.iHeight); break;
		case 13: res = new SizeF(-aPrompt.iWidth, 0); break;
		case 14: res = new SizeF(-aField.iWidth + aValue.iWidth, -aPrompt.iHeight); break;
		case 15: res = new SizeF(-aPrompt.iWidth, -aField.iHeight + aValue.iHeight); break;
		case 16: res = new SizeF(aField.iWidth - aPrompt.iWidth, 0); break;
		case 17: res = new SizeF(0, aField.iHeight - aPrompt.iHeight); break;
		case 18: res = new SizeF(0, 0); break;
		case 19: res = new SizeF(0, 0); break;
		case 20: res = new SizeF(aField.iWidth - aPrompt.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 21: res = new SizeF(aField.iWidth - aPrompt.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 22: res = new SizeF(0, aField.iHeight - aPrompt.iHeight); break;
		case 23: res = new SizeF(aField.iWidth - aPrompt.iWidth, 0); break;
		case 24: res = new SizeF(-aPrompt.iWidth, 0); break;
		case 25: res = new SizeF(-aField.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 26: res = new SizeF(-aField.iWidth, 0); break;
		case 27: res = new SizeF(-aField.iWidth, 0); break;
		case 28: res = new SizeF(-aPrompt.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 29: res = new SizeF(-aPrompt.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 30: res = new SizeF(-aField.iWidth, aField.iHeight - aPrompt.iHeight); break;
		case 31: res = new SizeF(-aPrompt.iWidth, 0); break;
		case 32: res = new SizeF(aField.iWidth - aPrompt.iWidth, -aField.iHeight); break;
		case 33: res = new SizeF(0, -aPrompt.iHeight); break;
		case 34: res = new SizeF(0, -aField.iHeight); break;
		case 35: res = new SizeF(0, -aField.iHeight); break;
		case 36: res = new SizeF(aField.iWidth - aPrompt.iWidth, -aPrompt.iHeight); break;
		case 37: res = new SizeF(aField.iWidth - aPrompt.iWidth, -aPrompt.iHeight); break;
		case 38: res = new SizeF(0, -aPrompt.iHeight); break;
		case 39: res = new SizeF(aField.iWidth - aPrompt.iWidth, -aField.iHeight); break;
		case 40: res = new SizeF(-aPrompt.iWidth, -aField.iHeight); break;
		case 41: res = new SizeF(-aField.iWidth, -aPrompt.iHeight); break;
		case 42: res = new SizeF(-aField.iWidth, -aField.iHeight); break;
		case 43: res = new SizeF(-aField.iWidth, -aField.iHeight); break;
		case 44: res = new SizeF(-aPrompt.iWidth, -aPrompt.iHeight); break;
		case 45: res = new SizeF(-aPrompt.iWidth, -aPrompt.iHeight); break;
		case 46: res = new SizeF(-aField.iWidth, -aPrompt.iHeight); break;
		case 47: res = new SizeF(-aPrompt.iWidth, -aField.iHeight); break;
		default: res = new SizeF();
		}
		return res;
	}

	/**
	 * Picks an x and a y anchor in pixel space from the previous field's rectangles or from aBase,
	 * which is the occupied rectangle passed to Draw, then subtracts the scaled origin. The result
	 * is a displacement that Draw adds to the scaled position.
	 */
	private PointF CalculateReferenceOffset(Field aPrev, RectF aBase, Scale aScale, boolean aMirrored) {
		PointF res;
		if (aPrev == null) 
			res = new PointF();
		else {
			// Scaled origin; the default cases pick it so that their axis ends with zero
			// displacement.
			PointF tw = Scale.Transform(0, 0, aScale);
			// Union of the previous field's rectangles from its last Draw, which serves the plain
			// edge references.
			RectF r = new RectF(aPrev.iPromptRect);
			r.union(aPrev.iValueRect);
			res = new PointF();
			int prevLayout = aPrev.Layout();
			int ref = Reference();
			// a mirrored scale swaps left and right references
			if (aScale.iA11 < 0)
				switch (ref & ModelDef.KMaskXReference) {
				case ModelDef.KPrvLReference: ref = (ref & ModelDef.KMaskYReference) | ModelDef.KPrvRReference; break;
				case ModelDef.KPrvRReference: ref = (ref & ModelDef.KMaskYReference) | ModelDef.KPrvLReference; break;
				case ModelDef.KOccLReference: ref = (ref & ModelDef.KMaskYReference) | ModelDef.KOccRReference; break;
				case ModelDef.KOccRReference: ref = (ref & ModelDef.KMaskYReference) | ModelDef.KOccLReference; break;
				}
			switch (ref & ModelDef.KMaskXReference) {
				case ModelDef.KPrvLReference: res.x = r.left; break;
				case ModelDef.KPrvRReference: res.x = r.right; break;
				case ModelDef.KPrvMxReference:	
					// A stacked previous field anchors at its left edge. Side by side, the
					// prompt-on-top flag picks the value rectangle's start edge, otherwise the
					// prompt's.
					if ((prevLayout & TTextAttributes.KFlagVertical) != 0)
					res.x = r.left; 
					else res.x = ((prevLayout & TTextAttributes.KFlagPromptOnTop) != 0) ? aMirrored ? aPrev.iValueRect.right : aPrev.iValueRect.left : aMirrored ? aPrev.iPromptRect.right : aPrev.iPromptRect.left;
					break;
				case ModelDef.KOccLReference: res.x = aBase.left; break;
				case ModelDef.KOccRReference: res.x = aBase.right; break;
				default: res.x = tw.x; break;
			}
			// The y anchor: for a stacked previous field the middle reference takes the top of the
			// value rectangle when prompt-on-top is set, otherwise the top of the prompt; side by
			// side it takes the bottom of the union.
			switch (ref & ModelDef.KMaskYReference) {
				case ModelDef.KPrvTReference: res.y = r.top; break;
				case ModelDef.KPrvBReference: res.y = r.bottom; break;
				case ModelDef.KPrvMyReference:
					if ((prevLayout & TTextAttributes.KFlagVertical) != 0) 
					res.y = ((prevLayout & TTextAttributes.KFlagPromptOnTop) != 0) ? aPrev.iValueRect.top : aPrev.iPromptRect.top;
					else res.y = r.bottom;
					break;
				case ModelDef.KOccTReference: res.y = aBase.top; break;
				case ModelDef.KOccBReference: res.y = aBase.bottom; break;
				default: res.y = tw.y; break;
			}
			// Turns the absolute anchor into an offset relative to where the origin maps.
			res.offset(-tw.x, -tw.y);
		}
		return res;
	}
	
	/**
	 * Covers both parts as of the last Draw; before any Draw both rectangles are zero-sized at the
	 * origin.
	 */
	RectF TakenRect() {
		RectF res = new RectF(iPromptRect);
		res.union(iValueRect);
		return res;
	}
	
	/**
	 * RectF.contains is false for an empty rectangle, so a part that drew nothing never matches,
	 * and before any Draw every test fails.
	 */
	boolean HitTest(float x, float y) {
		return iPromptRect.contains(x, y) || iValueRect.contains(x, y);
	}
	
	/**
	 * Only affects what Value returns for display; the stored value is not changed.
	 */
	public void SetIsPasswordField(boolean isPasswordField) {		
		mIsPasswordField = isPasswordField;
	}
}
