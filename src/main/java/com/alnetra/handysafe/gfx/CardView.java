package com.alnetra.handysafe.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.XmlImport;

import java.io.IOException;

public class CardView extends View {
    public CardView(final Context context) {
        super(context);
    }
    
    public CardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    
	public void loadCard(MCard aCard, XmlImport.XmlDefinitions aDefs) throws IOException {
		mForm = new Form(Form.isLayoutMirrored());
		mForm.LoadL(aCard, getContext(), aDefs);
	}
	
	
	public void loadCard(MCard aCard) throws IOException {
		mForm = new Form(Form.isLayoutMirrored());
		mForm.LoadL(aCard, getContext(), null);
	}
	
	
	public void recycle() {
		if (mForm != null) {
			mForm.recycle();
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mForm != null) {
			// Create bitmap from the form
			if (mBitmap == null) {
				// The cached bitmap always matches mRect. onMeasure drops it when the size
				// changes, so it is rebuilt here at the new size.
				mBitmap = Bitmap.createBitmap((int)mRect.width(), (int)mRect.height(), Bitmap.Config.ARGB_8888);
				Canvas gc = new Canvas(mBitmap);
				mForm.Draw(gc, mRect, null);
			}
			
			// Redraw the form into the bitmap after a focus change
			if (mNeedToRedrawFocusedField) {
				// The flag is cleared before redrawing, so only a later focus change causes
				// another full redraw into the cached bitmap.
				mNeedToRedrawFocusedField = false;
				Canvas gc = new Canvas(mBitmap);
				mForm.Draw(gc, mRect, null);
			}
			
			// Draw the bitmap on the pannel
			canvas.drawBitmap(mBitmap, mRectInt, mRect, null);
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// loadCard must run before layout, because this method and the touch and focus methods
		// dereference mForm without a check.
		assert mForm != null;
		
		// TODO: Deal with unspecified sizes
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		mRect.right = w;
		mRect.bottom = h;
		mRectInt.right = w;
		mRectInt.bottom = h;
		
		mForm.ResizeL(mRect, getContext());
		
		
		// The cached bitmap is kept only while its size still equals the measured size.
		if ((mBitmap != null) && ((mBitmap.getWidth()!=w) || (mBitmap.getHeight() != h))) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
		setMeasuredDimension(w, h);
	}
	
	public boolean onTouchEvent (MotionEvent event) {
		handleTouchEvent(event);
		return super.onTouchEvent(event);
	}
	                
	public void handleTouchEvent(MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			// A press focuses the field under the touch and a release clears focus with -1. The
			// flag takes setFocusedField's result, and invalidate runs only when it is true.
			int hit = mForm.HitTest(event.getX(), event.getY());
			mNeedToRedrawFocusedField = mForm.setFocusedField(hit);
		} else if (event.getAction()==MotionEvent.ACTION_UP) {
			mNeedToRedrawFocusedField = mForm.setFocusedField(-1);
		}
		
		if (mNeedToRedrawFocusedField) {
			invalidate();
		}		
	}

	/**
	 * Returns -1 when no field has focus, and mItem must be an MCard. Ordinal 1 maps to 0 and
	 * ordinal 0 maps to FieldCount()+1. Any other ordinal n maps to n-1, so ordinal 3 gives 2.
	 */
	public int getFocusedField(MItem mItem) {
		int focusedFild = mForm.getFocusedFieldIndex();
		if (focusedFild == -1) {
			return -1;
		}
		Field f = mForm.FieldAt(focusedFild);
		
		// Map the field ordinal to the card's field index
		switch (f.Ordinal()) {
		case 1:
			return 0;
		case 0:
			return ((MCard)mItem).FieldCount()+1;
		default:
            return f.Ordinal()-1;
		}
	}

	public void setShowPasswords(boolean aShowPasswords) {
		mForm.setShowPasswords(aShowPasswords);
		if (mForm.hasPasswordFields()) {
			// Dropping the cache makes the next onDraw render with the new password visibility.
			// Forms without password fields keep their bitmap.
			mBitmap = null;
		}
	}

	
	
	private Form mForm = null;
	
	// This bitmap keeps the already drawn information from the Form
	private Bitmap mBitmap; 
	// The area of the screen that is drawn in the panel 
	private RectF mRect = new RectF(0,0,0,0);	
	// The area of the bitmpap that is drawn
	private Rect mRectInt = new Rect(0,0,0,0);
	// A flag determing that we need to redraw the currently selected item
	private boolean mNeedToRedrawFocusedField = false; 
}
