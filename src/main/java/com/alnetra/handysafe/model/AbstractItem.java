/*
 * Holds the id and parent id that every item shares and turns save, remove and child queries into
 * calls on a Model or Model.Session that pass the item itself. The SaveAsL variants set the id
 * first, so the save call already sees the new id.
 */
package com.alnetra.handysafe.model;

import java.io.IOException;

public abstract class AbstractItem implements MItem
	{
	

	public ItemCollection GetChildrenL(Model.Session aSession) throws IOException
		{
		// Queries children of this item's id with zero for both the format and mask arguments,
		// which Folder's queries fill with a record format and EMaskType.
		return aSession.GetChildrenL(this.Id(),0, 0);
		}
	
	public int Id()
		{
		return iId;
		}
	
	public int ParentId()
		{
		return iParentId;
		}
	
	public void RemoveL(Model.Session aSession) throws IOException
		{
		aSession.RemoveItemL(this);
		}
	
	public void SaveAsL(final Model aModel, final int aId)
		{
		SetId(aId);
		aModel.SaveVirtualItemL(this);
		}
	
	public void SaveAsL(final Model.Session aSession, final int aId) throws IOException
		{
		SetId(aId);
		aSession.SaveItemL(this);
		}
	
	public void SaveL(final Model aModel)
		{
		aModel.SaveVirtualItemL(this);
		}
	
	public void SaveL(final Model.Session aSession) throws IOException
		{
		aSession.SaveItemL(this);
		}
	
	
	public void SetId(final int aId)
		{
		iId = aId;
		}

	
	public void SetParentId(int aId)
		{
		iParentId = aId;
		}
	
	private int iId;
	private int iParentId;
	
	}
