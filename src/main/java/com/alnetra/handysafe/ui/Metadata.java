/*
 * Keeps metadata entries in a SparseArray keyed by integer handle, along with a foreground id and
 * a background id. Each entry holds a type, a graphical order (-1 for non-graphical entries) and
 * optional graphical data copied to and from MGraphicalMetadata. NewEntryL(handle, index) and
 * DeleteEntry shift the orders of other entries to open or close a gap. GetGraphicalOrderL turns
 * the orders into an array indexed by order that holds handles.
 */
package com.alnetra.handysafe.ui;

import android.graphics.Point;
import android.util.SparseArray;

import com.alnetra.handysafe.model.MGraphicalMetadata;
import com.alnetra.handysafe.model.TTextAttributes;

import java.util.Arrays;

public class Metadata
{
	static class MetadataEntry
	{
		int Type()
		{
			return iType; 
		}
		int GraphicalOrder()
		{
			// For not graphical entries (a value and a note) return -1  
			return iGraphicalOrder; 
		}
		private GraphicalMetadataHolder iMetadata;
		private int iType;
		/**
		 * Entries from the one-argument NewEntryL keep order 1 unless SetGraphicalOrder changes
		 * it.
		 */
		private int iGraphicalOrder = 1;

		/**
		 * Call only when HasGraphics() is true. Otherwise iMetadata is null and this throws
		 * NullPointerException.
		 */
		void GetMetadata(MGraphicalMetadata aMetadata)
		{
			iMetadata.Get(aMetadata);
		}
		boolean HasGraphics()
		{
			return iMetadata != null;
		}
		void SetGraphicalOrder(int aOrder)
		{
			iGraphicalOrder = aOrder;
		}

		void SetType(int aType)
		{
			iType = aType;
		}

		/**
		 * Creates the holder on first use, so HasGraphics becomes true after the first call.
		 */
		void SetL(MGraphicalMetadata aMetadata)
		{
			if(iMetadata == null)
				iMetadata = new GraphicalMetadataHolder();
			iMetadata.Set(aMetadata);
		}
	}

	private static class GraphicalMetadataHolder
	{
		private Point iPosition = new Point();
		private TTextAttributes iPromptTextAttributes = new TTextAttributes();
		private TTextAttributes	iValueTextAttributes = new TTextAttributes();
		private int iReference;
		private int iLayoutId;

		GraphicalMetadataHolder()
		{
		}
		/**
		 * Copies the stored position, reference, layout id and both text attributes onto aField.
		 * Set copies the same five values from a field.
		 */
		void Get(MGraphicalMetadata aField)
		{
			aField.SetPosition(iPosition);
			aField.SetReference(iReference);
			aField.SetLayoutId(iLayoutId);
			aField.SetPromptTextAttributes(iPromptTextAttributes);
			aField.SetValueTextAttributes(iValueTextAttributes);
		}
		void Set(MGraphicalMetadata aField)
		{
			iPosition = aField.Position();
			iReference = aField.Reference();
			iLayoutId = aField.LayoutId();
			iPromptTextAttributes = aField.PromptTextAttributes();
			iValueTextAttributes = aField.ValueTextAttributes();
		}
	}

	private SparseArray<MetadataEntry> iMap = new SparseArray<Metadata.MetadataEntry>();

	private int iForegroundId;
	private int iBackgroundId;

	public int Foreground()
	{
		return iForegroundId;
	}
	public int Background()
	{
		return iBackgroundId;
	}

	public void SetForegroundAndBackground(int aForegroundId, int aBackgroundId)
	{
		iForegroundId = aForegroundId;
		iBackgroundId = aBackgroundId;
	}
	public void SetForeground(int aForegroundId)
	{
		iForegroundId = aForegroundId;
	}
	
	MetadataEntry Entry(int aHandle)
	{
		return iMap.get(aHandle);
	}
	
	/**
	 * Puts a new entry under the handle, replacing any existing one. Other entries' orders are not
	 * shifted.
	 */
	MetadataEntry NewEntryL(int aHandle)
	{
		final	MetadataEntry entry = new MetadataEntry();
		iMap.put(aHandle, entry);
		return entry;
	}

	/**
	 * Throws AssertionError if the handle is already present. Example: with orders 1, 2 and 3,
	 * index 1 gives the new entry order 2, the old 2 and 3 become 3 and 4, and 1 stays.
	 */
	public void NewEntryL(int handle, int index)
	{
		if( iMap.indexOfKey(handle) >= 0 )
			throw new AssertionError("Must be not in map");

		int order = index+1;
		final	MetadataEntry entry = new MetadataEntry();
		entry.SetGraphicalOrder(order);

		// shift every graphical entry >= order
		for( int i = 0; i < iMap.size(); ++i )
		{
			MetadataEntry e =iMap.valueAt(i);
			if( e.GraphicalOrder() >= order )
				e.SetGraphicalOrder(e.GraphicalOrder()+1);
		}
		
		iMap.put(handle, entry);
	}
	
	/**
	 * Removing an unknown handle does nothing. Example: deleting the entry at order 2 among 1, 2,
	 * 3 and 4 turns 3 and 4 into 2 and 3; entries with order -1 never shift.
	 */
	void DeleteEntry(int aHandle)
	{
		MetadataEntry entry = iMap.get(aHandle, null);
		iMap.delete(aHandle);

		if( entry != null )
		{
			int order = entry.GraphicalOrder();
			if( order != -1 )
			{
				// shift every greather than order
				for( int i = 0; i < iMap.size(); ++i )
				{
					MetadataEntry e =iMap.valueAt(i);
					if( e.GraphicalOrder() > order )
						e.SetGraphicalOrder(e.GraphicalOrder()-1);
				}
				
			}
		}
	}
	
	/**
	 * Moves the entry object to the new handle with its order unchanged, replacing any entry
	 * already under that handle.
	 */
	MetadataEntry ReinsertEntry(int aOldHandle, int aNewHandle)
	{
		final	MetadataEntry entry = iMap.get(aOldHandle);
		iMap.remove(aOldHandle);
		iMap.put(aNewHandle, entry);
		return entry;
	}

	/**
	 * Stops at the first entry that holds graphics.
	 */
	boolean HasGraphicMetadata()
	{
		int count = iMap.size();

		boolean result = false;

		for( int i = 0; i < count; ++i )
		{
			MetadataEntry entry =iMap.valueAt(i);
			if( entry.HasGraphics() )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	/**
	 * Builds an array sized by the entry count, with res[order] set to that entry's handle; two
	 * entries with one order throw AssertionError. Example: handles 7 (order 1), 9 (order 2) and 4
	 * (order -1) give [0, 7, 9].
	 */
	int[] GetGraphicalOrderL()
	{
		int count = iMap.size();
		final int[] res = new int[count];
		Arrays.fill(res, 0);
		
		for( int i = 0; i < count; ++i )
		{
			MetadataEntry entry =iMap.valueAt(i);
			int order = entry.GraphicalOrder();
			if( order != -1 )
			{
				if( res[order] != 0 )
					throw new AssertionError("Not consistent");
				res[order] = iMap.keyAt(i);
			}
		}
		return res;
		
	}
}
