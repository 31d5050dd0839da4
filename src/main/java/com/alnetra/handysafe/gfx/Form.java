/*
 * Turns a card into an ordered list of positioned fields and paints them over a background bitmap
 * fitted to a target rectangle. LoadL builds the fields in one of two ways: from each field's
 * graphical metadata, or, when a card has none, as a generated layout with a title, the non-empty
 * fields and a note sized to the height that is left. ResizeL must run after loading and before
 * Draw, because it stores the target rectangle and sets the bitmap bounds that BackgroundRectangle
 * and CalculateScale read. Bitmaps are looked up in an app-wide cache through a weakly held
 * Context, and mirroring flips the x axis of the computed scale.
 */
package com.alnetra.handysafe.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MGraphicalField;
import com.alnetra.handysafe.model.MGraphicalMetadata;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.TColorScheme;
import com.alnetra.handysafe.model.TFont;
import com.alnetra.handysafe.model.TLayout;
import com.alnetra.handysafe.model.TSafeFieldType;
import com.alnetra.handysafe.model.TTextAttributes;
import com.alnetra.handysafe.model.XmlImport;
import com.alnetra.handysafe.ui.App;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class Form
{
    private RectF                   iRect                 = new RectF();
    private Environment             iEnvironment          = new Environment();
    private ArrayList<Field>        iFields               = new ArrayList<Field>();
    /**
     * Index into iFields of the focused field, or -1 for none; Draw passes true to the field whose
     * index matches.
     */
    private int                     iFocusedField         = -1;
    /**
     * Mirroring requested by the constructor; Mirrored() applies it only when the loaded card has
     * not set iNoMirrorLayout.
     */
    private boolean                 iLayoutMirrored;
    private boolean                 iNoMirrorLayout;
    /**
     * Held weakly so the form does not keep the Context alive; getBackground and getForeground
     * return null once it has been collected.
     */
    private WeakReference<Context>  mCtx;
    /**
     * Set by AppendL for any password field and reset at each load, so it reflects only the
     * current card.
     */
    private boolean                 mHasPasswordFields    = false;
    /**
     * Not used while loading; it is handed to every Field.Draw call, so a change shows on the next
     * Draw.
     */
    private boolean					mShowPasswords;
    
    public Form(boolean aMirrorLayout)
    {
        iLayoutMirrored = aMirrorLayout;
    }
    
    /**
     * Picks the loader by runtime type; a graphical card with no field graphics still ends up in
     * the plain loader, through the graphical one.
     */
    public void LoadL(MCard aCard, Context aCtx, XmlImport.XmlDefinitions aDefs) throws IOException
    {
        // Both resets are needed so that a reload neither keeps the previous card's fields nor its
        // password flag.
        iFields.clear();
        mHasPasswordFields = false;
        // Must be stored before the loaders run, because getBackground reads it to decide whether
        // images are already resolved.
        mCtx = new WeakReference<Context>(aCtx);
        
        if (aCard instanceof MGraphicalCard)
        {
            LoadAsL((MGraphicalCard)aCard,aCtx,aDefs);
        }
        else
        {
            LoadAsL(aCard,aCtx,aDefs);
        }
    }
    
    /**
     * The order of appends is the drawing order and the index order used by FieldAt, HitTest and
     * the focus index.
     */
    private Field AppendL(String aPrompt,String aValue, boolean isPasswordField)
    {
        Field lField = new Field();
        
        lField.SetPromptL(aPrompt);
        lField.SetValueL(aValue);
        lField.SetIsPasswordField(isPasswordField);
        
        iFields.add(lField);
        
        if(isPasswordField) {
        	mHasPasswordFields = true;
        }
        return lField;
    }
    
    public int CountFields()
    {
        return iFields.size();
    }
    
    public Field FieldAt(int aIndex)
    {
        return iFields.get(aIndex);
    }
    
    /**
     * Precondition: LoadL and ResizeL have run and a background resolves, since even a custom
     * background is drawn with the cached background's paint. Fields are painted in list order
     * after both bitmaps.
     */
    public void Draw(Canvas aGc, RectF aClip, Bitmap aCustomBackground)
    {
        Field lPreviousField = null;
        // Starts empty; after each field it grows by that field's TakenRect, so every field is
        // drawn knowing the area used by all the fields before it.
        RectF lTakenRect = new RectF();
        boolean lMirrored = Mirrored();
        
        RectF lBounds = BackgroundRectangle();
        
        if(aCustomBackground == null) {
        	aGc.drawBitmap(this.getBackground().getBitmap(), null, lBounds, getBackground().getPaint());
        } else {
        	aGc.drawBitmap(aCustomBackground, null, lBounds, getBackground().getPaint());
        }
        
        if (getForeground() != null) {
        	aGc.drawBitmap(this.getForeground().getBitmap(), null, lBounds, getForeground().getPaint());
        }
        
        
        // Recomputed on each draw from the current bitmap bounds, so it follows the latest
        // ResizeL.
        Scale lScale = CalculateScale();
        int lCountFields = CountFields();
        
        for(int i=0;i<lCountFields;i++)
        {
        	Field f = FieldAt(i);
            f.Draw(aGc,aClip,lScale,iEnvironment,lPreviousField,lTakenRect,i == iFocusedField,lMirrored,mShowPasswords);
            
            lTakenRect.union(f.TakenRect());
            lPreviousField = f;
        }
    }
    
    public Rect getBounds() {
    	return getBackground().getBounds();
    }
    
    /**
     * Fits the background into aRect while keeping its aspect ratio. Example: aRect is 1000x2000
     * and the bitmap is 400x600; 2.0 > 1.5, so the width limits it and the size becomes 1000 by
     * 1000*600/400 = 1500. The bounds stay at the origin; BackgroundRectangle does the centring.
     */
    public void ResizeL(RectF aRect, Context aCtx)
    {
        iRect = aRect;
        
        float iWidth = getBackground().getBitmap().getWidth();
        float iHeight = getBackground().getBitmap().getHeight();
        
        float newWidth;
        float newHeight;
        
        float lDesktopRatio = iRect.height()/iRect.width();
        float lBackgroundRatio = iHeight/iWidth;
        if ( lDesktopRatio > lBackgroundRatio )
        {
            newWidth = iRect.width();
            newHeight = newWidth*iHeight/iWidth;
        }
        else
        {
            newHeight = iRect.height();
            newWidth = newHeight/(iHeight/iWidth);
        }
        
        getBackground().setBounds(0, 0, (int)newWidth, (int)newHeight);
        if (getForeground() != null)
        	getForeground().setBounds(0, 0, (int)newWidth, (int)newHeight);
        // The environment is scaled to the same fitted size as the drawables, keeping its
        // measurements in step with them.
        iEnvironment.ScaleL( (int)newWidth, (int)newHeight );
    }
    
    /**
     * Returns the index of the first field, in list order, whose own hit test accepts the point,
     * or -1; that value can be passed straight to setFocusedField.
     */
    public int HitTest(float aPointX, float aPointY)
    {
        int lCount = CountFields();
        
        for(int i=0;i<lCount;i++)
        {
            Field f = FieldAt(i);
            
            if(f.HitTest(aPointX,aPointY))
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Generated layout. Height is counted in conversion units against a budget of 60: the title's
     * font height plus 3, then one unit per card field, plus each appended field's row height.
     */
    private void LoadAsL(MCard aCard, Context aCtx, XmlImport.XmlDefinitions aDefs) throws IOException
    {
        // Images are set only when none resolve yet, so a graphical card that falls back here
        // keeps the images already chosen from its own ids.
        if(getBackground() == null)
        {
            // The item's icon id goes in the argument slot where the graphical loader passes the
            // card's foreground id, with 0 in the background slot.
            iEnvironment.SetForeAndBackgroundResourceIdL(aCtx,((MItem)aCard).IconId(),0, aDefs);
            LoadImagesL(aCtx);
        }
        
        iNoMirrorLayout = false;
        // adding special name field
        Field lField = AppendL("Name",((MItem)aCard).Name(), false);
        
        // Ordinal 1 puts the name first; card fields take i+2 so they keep the card's order, and
        // the note takes 0.
        lField.SetOrdinal(1);
        lField.SetPosition(3,3);
        lField.SetLayout(TLayout.EHorPromptTop0Layout);
        lField.SetPromptAttributes(lField.PromptAttributes().changeMaxWidth(0));
        lField.SetValueAttributes(new TTextAttributes(94,1,TFont.ETitleFont,TColorScheme.EEmphisizedScheme));
        
        int lActualHeight = 0;
        
        lActualHeight += Environment.HeightInConvUnits(lField.ValueAttributes().iFont);
        lActualHeight += 3;
        
        int lMaxLines = 60;
        
        int lCount = aCard.FieldCount();
        
        for(int i=0;i<lCount;i++)
        {
            // Counted before the empty-value check, so skipped fields still use one unit of the
            // budget.
            lActualHeight++;
            
            // Once the budget is reached, no further fields are loaded and the note is skipped
            // below.
            if(lActualHeight>= lMaxLines)
            {
                break;
            }
            
            if(aCard.Value(i).length() == 0)
            {
            	continue;
            }
            
            lField = AppendL(aCard.Prompt(i),aCard.Value(i), aCard.FieldType(i) == TSafeFieldType.ESafeFieldPassword);
            lField.SetOrdinal(i+2);
            
            // A count of 2 means this is the first card field appended after the name; it gets x
            // 30, while later ones get x 0.
            if(CountFields() == 2)
            {
                lField.SetPosition(30,1);
            }
            else
            {
                lField.SetPosition(0,1);
            }
            
            lField.SetReference(ModelDef.KPrvMxReference | ModelDef.KPrvBReference);
            lField.SetLayout(TLayout.EHorPromptTop0Layout);
            lField.SetPromptAttributes(new TTextAttributes(30,1,TFont.EDenceFont,TColorScheme.EDimmedScheme));
            lField.SetValueAttributes(new TTextAttributes(64,1,TFont.ENormalFont,TColorScheme.ENormalScheme));
            
            // A row costs the taller of its prompt and value fonts.
            lActualHeight += Math.max(Environment.HeightInConvUnits(lField.PromptAttributes().iFont),Environment.HeightInConvUnits(lField.ValueAttributes().iFont));
            
        }
        
        lActualHeight++;
        
        // The note is only added when budget is left and its text is non-empty.
        if(lActualHeight>=lMaxLines || aCard.Note().length() == 0)
        {
            return;
        }
        
        int lFontHeight = Environment.HeightInConvUnits(TFont.EDenceFont);
        // Number of dense-font lines that fit in the remaining height. For example, if its
        // height were 4 with 40 units used, (60-40)/4 = 5 lines.
        int lLines = (lMaxLines-lActualHeight)/lFontHeight;
        
        if(lLines>0)
        {
            lField = AppendL("",aCard.Note(), false);
            lField.SetOrdinal(0);
            
            // With the name as the only other field the note gets x 0, otherwise x -30.
            if(CountFields() == 2)
            {
                lField.SetPosition(0,1);
            }
            else
            {
                lField.SetPosition(-30,1);
            }
            
            lField.SetReference(ModelDef.KPrvMxReference | ModelDef.KPrvBReference);
            lField.SetLayout(TLayout.EHorPromptTop0Layout);
            lField.SetPromptAttributes(lField.PromptAttributes().changeMaxWidth(0));
            // The value gets lLines lines, so the note fills exactly the height left in the
            // budget.
            lField.SetValueAttributes(new TTextAttributes(94,lLines,TFont.EDenceFont,TColorScheme.ENormalScheme));
        }
    }
    
    /**
     * Loads the card's own foreground and background. If no field has metadata, it falls back to
     * the generated layout. Otherwise every field with metadata is appended with its position,
     * layout, reference and text attributes taken as given, and its ordinal from FieldOrder.
     */
    private void LoadAsL(MGraphicalCard aCard, Context aCtx, XmlImport.XmlDefinitions aDefs) throws IOException
    {
        iEnvironment.SetForeAndBackgroundResourceIdL(aCtx,aCard.Foreground(),aCard.Background(), aDefs);
        LoadImagesL(aCtx);
        
        if(!HasGraphics(aCard))
        {
            LoadAsL((MCard)aCard, aCtx, aDefs);
        }
        else
        {
            // A graphical card can turn mirroring off; Mirrored() reads this.
            iNoMirrorLayout = aCard.NoMirrorLayout();
            
            int lCount = aCard.GraphicalFieldCount();
            
            for(int i=0;i<lCount;i++)
            {
                MGraphicalField lCardsField = aCard.Field(i);
                
                MGraphicalMetadata lGraphics = lCardsField.Graphics();
                
                // Fields without graphics are skipped, so form indexes can differ from the card's
                // field indexes.
                if(lGraphics == null)
                {
                    continue;
                }
                
                Field lField = AppendL(lCardsField.Prompt(),lCardsField.Value(), lCardsField.Type() == TSafeFieldType.ESafeFieldPassword);
                
                lField.SetOrdinal(aCard.FieldOrder(i));
                lField.SetPosition(lGraphics.Position().x,lGraphics.Position().y);
                lField.SetLayout(lGraphics.LayoutId());
                lField.SetReference(lGraphics.Reference());
                lField.SetPromptAttributes(lGraphics.PromptTextAttributes());
                lField.SetValueAttributes(lGraphics.ValueTextAttributes());
            }
        }
    }
    
    /**
     * Centres the fitted background in iRect along the axis that has spare room. Continuing the
     * ResizeL example, bounds of 1000x1500 in 1000x2000 give a ratio of 2.0 > 1.5, so the result
     * is (0, 250, 1000, 1750).
     */
    private RectF BackgroundRectangle()
    {
        float lBackgroundWidth = getBackground().getBounds().width();
        float lBackgroundHeight = getBackground().getBounds().height();
        
        RectF aRect;
        float lDesktopRatio;
        float lBackgroundRatio;
        
        
        lDesktopRatio = iRect.height()/iRect.width();
        lBackgroundRatio = lBackgroundHeight / lBackgroundWidth;
        if ( lDesktopRatio > lBackgroundRatio )
        {
            aRect = new RectF(0, (iRect.height()-lBackgroundHeight)/2.0f, iRect.width(), (iRect.height()+lBackgroundHeight)/2.0f);
        }
        else
        {
            aRect = new RectF(  (iRect.width()-lBackgroundWidth)/2.0f, 0, (iRect.width()+lBackgroundWidth)/2.0f, iRect.height());
        }
        
        return aRect;
    }
    
    private void LoadImagesL(Context aCtx)
    {

    }
    
    /**
     * Returns null when the Context is gone or no background id is set; the cached drawable is
     * expected to be a BitmapDrawable.
     */
    private BitmapDrawable getBackground() {
    	Context lCtx = mCtx.get();
    	
    	if(lCtx != null && iEnvironment.BackgroundImageResourceId() != 0) {
    		return (BitmapDrawable)App.getInstance(lCtx).getCachedBitmap(iEnvironment.BackgroundImageResourceId());
       	}
    	
    	return null;
    }
    
    private BitmapDrawable getForeground() {
    	Context lCtx = mCtx.get();
    	
    	if(lCtx != null && iEnvironment.ForegroundImageResourceId() != 0) {
    		return (BitmapDrawable)App.getInstance(lCtx).getCachedBitmap(iEnvironment.ForegroundImageResourceId());
       	}
    	
    	return null;
    }
    
    /**
     * Builds the transform from conversion units to pixels, in thousandths. The x and y scales are
     * the bitmap size divided by KConvCx and KConvCy. The offsets match the centring in
     * BackgroundRectangle: in the ResizeL example, iA32 = |2000-1500|*1000/2 = 250000, which is
     * 250 px.
     */
    private Scale CalculateScale()
    {
        Rect lBounds = getBackground().getBounds();   
        
        Scale ret = new Scale();
        
        ret.iA11 = ( lBounds.width() * Scale.EDenominator )/ TTextAttributes.KConvCx;
        ret.iA22 = ( lBounds.height() * Scale.EDenominator )/ TTextAttributes.KConvCy;
        
        boolean flip = Mirrored();
        
        // Mirroring negates the x scale and moves the x origin to the right edge of the bitmap, so
        // x = 0 maps to that edge.
        if(flip)
        {
            ret.iA11 = -ret.iA11;    
        }
        
        // The same ratio test as ResizeL and BackgroundRectangle, so the offsets pick the same
        // axis as the centred rectangle.
        float lDesktopRatio = iRect.height()/iRect.width();
        float lBackgroundRatio = (float)lBounds.height() / (float)lBounds.width();
        if ( lDesktopRatio > lBackgroundRatio )
        {
            ret.iA32 = (int) (Math.abs((iRect.height()-lBounds.height())*Scale.EDenominator/2.0f));
            if(flip)
            {
                ret.iA31 = lBounds.width()*Scale.EDenominator;    
            }
            else
            {
                ret.iA31 = 0;
            }
        }
        else
        {
            ret.iA32 = 0;
            if(flip)
            {
                ret.iA31 = (int) (Math.abs((iRect.width()-lBounds.width())*Scale.EDenominator/2.0f) + lBounds.width()*Scale.EDenominator);
            }
            else
            {
                ret.iA31 = (int) (Math.abs((iRect.width()-lBounds.width())*Scale.EDenominator/2.0f));
            }
        }
        
        return ret;
    }
    
    /**
     * True as soon as one field carries graphical metadata; a card with no fields gives false.
     */
    public static boolean HasGraphics(MGraphicalCard aCard)
    {
        int lCount = aCard.GraphicalFieldCount();
        
        for(int i=0;i<lCount;i++)
        {
            if(aCard.Field(i).Graphics() != null)
            {
                return true;
            }
        }
        
        return false;
    }
	
	public void recycle() {
	}
	
	/**
	 * Returns false when the index is already focused, true when focus changed; -1 clears focus.
	 */
	public boolean setFocusedField(int aFieldIndex) {
		if(aFieldIndex == iFocusedField)
			return false;
		
		iFocusedField = aFieldIndex;
		return true;
	}
	
	public int getFocusedFieldIndex()
	{
		return iFocusedField;
	}

    public boolean Mirrored()
    {
        return iLayoutMirrored && !iNoMirrorLayout;
    }
    
    /**
     * Checks the default locale's language for right-to-left languages; both "he" and "iw" are
     * listed because Java can report Hebrew under the older "iw" code.
     */
    public static boolean isLayoutMirrored()
    {
        String lLanguage = Locale.getDefault().getLanguage();
        
        return lLanguage.equalsIgnoreCase("ps") ||
        lLanguage.equalsIgnoreCase("he") ||
        lLanguage.equalsIgnoreCase("iw") ||
        lLanguage.equalsIgnoreCase("ar") ||
        lLanguage.equalsIgnoreCase("ur");
    }

    public boolean hasPasswordFields() {
    		return mHasPasswordFields;
    }

	public void setShowPasswords(boolean aShowPasswords) {
		mShowPasswords = aShowPasswords;
	}
}
