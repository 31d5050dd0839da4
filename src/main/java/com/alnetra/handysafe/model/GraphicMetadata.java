/*
 * Per-field layout data for a graphical card: a position, an integer reference, a layout id, and
 * text attributes for the prompt and for the value. LoadL and SaveL handle these in one fixed
 * order through TReader2 and TWriter2. GraphicalField calls them only when its has-metadata flag
 * is set.
 */
package com.alnetra.handysafe.model;

import android.graphics.Point;

import java.io.IOException;

public class GraphicMetadata implements MGraphicalMetadata
	{

	public int LayoutId()
		{
		return iLayoutId;
		}
	
	public Point Position()
		{
		return iPosition;
		}
	
	public TTextAttributes PromptTextAttributes()
		{
		return iPromptAttributes;
		}
	
	public int Reference()
		{
		return iReference;
		}
	
	public void SetLayoutId(final int aLayout)
		{
		iLayoutId = aLayout;
		}
	
	public void SetPosition(final Point aPoint)
		{
		iPosition = aPoint;
		}
	
	public void SetPromptTextAttributes(final TTextAttributes aTextAttributes)
		{
		iPromptAttributes = aTextAttributes;
		}
	
	public void SetReference(final int aReference)
		{
		iReference = aReference;
		}

	public void SetValueTextAttributes(final TTextAttributes aTextAttributes)
		{
		iValueAttributes = aTextAttributes;
		}


	public TTextAttributes ValueTextAttributes()
		{
		return iValueAttributes;
		}
	
	void LoadL(TReader2 aReader) throws IOException
		{
		iPosition = aReader.nextPoint();
		iReference = aReader.nextInt();
		iLayoutId = aReader.nextInt();
		// Both attribute objects are replaced by newly loaded ones, not filled in place.
		iPromptAttributes = TTextAttributes.LoadL(aReader);
		iValueAttributes = TTextAttributes.LoadL(aReader);
		}

	void SaveL(TWriter2 aWriter)
		{
		// The write order here must stay the same as the read order in LoadL, or stored metadata
		// would be read into the wrong members.
		aWriter.writePoint(iPosition);
		aWriter.writeInt(iReference);
		aWriter.writeInt(iLayoutId);
		iPromptAttributes.SaveL(aWriter);
		iValueAttributes.SaveL(aWriter);
		}
	
	@Override
	public String toString() {
		return "GraphicMetadata [iLayoutId=" + iLayoutId + ", iPosition="
				+ iPosition + ", iPromptAttributes=" + iPromptAttributes
				+ ", iReference=" + iReference + ", iValueAttributes="
				+ iValueAttributes + "]";
	}

	private int iReference;
	private TTextAttributes iPromptAttributes = new TTextAttributes();
	private TTextAttributes iValueAttributes = new TTextAttributes();
	/**
	 * The layout id starts at 18 until SetLayoutId or LoadL replaces it.
	 */
	private int iLayoutId = 18;
	private Point iPosition;
	
	
	}
