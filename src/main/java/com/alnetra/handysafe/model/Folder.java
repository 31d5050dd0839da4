package com.alnetra.handysafe.model;

import java.io.IOException;

public class Folder extends AbstractItem implements MFolder
	{
	
	public static void RegisterFoldersL(final Model aModel)
		{
		// Formats 257, 1 and 3 are all built as Folder.
		aModel.RegisterFactoryL(257, FolderFactory);
		aModel.RegisterFactoryL(1, FolderFactory);
		aModel.RegisterFactoryL(3, FolderFactory);
		
		aModel.RegisterCreateConditionL(FolderCondition);
		aModel.RegisterMoveConditionL(FolderCondition);
		aModel.RegisterRemoveConditionL(FolderCondition);
		}
	

	public static void CreateRootFolderL(Model aModel, final String aName)
		{
		// The root folder uses format 257 and parent -1, and is saved through the Model with id 0.
		MItem  item = aModel.NewItemL(257);
		item.SetParentId(-1);
		item.SetNameL(aName);
		item.SaveAsL(aModel, 0);
		}

	public MItem CreateCardL(Model aModel) 
		{
		// The new card has format 2 and this folder as its parent. It is not saved here.
		MItem item = aModel.NewItemL(2);
		item.SetParentId(Id());
		return item;
		}


	public MItem CreateFolderL(Model aModel, final String aName) 
		{
		MItem item = aModel.NewItemL(1);
		item.SetNameL(aName);
		item.SetParentId(Id());
		return item;
		}
	
	public ItemCollection GetCardsL(Model.Session aSession) throws IOException
		{
		// Folder 99 collects cards whose parent is 0, and folder 98 those whose parent is -1. Any
		// other folder uses its own id. Each case queries types 0, 2, 4 and 5 into one collection,
		// in that order.
		if(Id() == 99)
			{
			ItemCollection result = new ItemCollection();
			aSession.GetChildrenL(result, 0, 0, 255);
			aSession.GetChildrenL(result, 0, 2, 255);
			aSession.GetChildrenL(result, 0, 4, 255);
			aSession.GetChildrenL(result, 0, 5, 255);
			return result;
			}
		else
			{
			if( Id() == 98)
				{
				ItemCollection result = new ItemCollection();
				aSession.GetChildrenL(result, -1, 0, 255);
				aSession.GetChildrenL(result, -1, 2, 255);
				aSession.GetChildrenL(result, -1, 4, 255);
				aSession.GetChildrenL(result, -1, 5, 255);
				return result;
				}
			else
				{
				ItemCollection result = new ItemCollection();
				aSession.GetChildrenL(result, Id(), 0, 255);
				aSession.GetChildrenL(result, Id(), 2, 255);
				aSession.GetChildrenL(result, Id(), 4, 255);
				aSession.GetChildrenL(result, Id(), 5, 255);
				return result;
				}
			}
		}

	
	public ItemCollection GetSubfoldersL(Model.Session aSession) throws IOException
		{
		// Only type 1 children are listed as subfolders.
		return aSession.GetChildrenL(Id(), 1, 255);
		}

	
	public int Format()
		{
		return iFormat;
		}

	
	public int IconId()
		{
		// Folders 99 and 102 get icon 1, folder 100 gets icon 2, and every other folder gets 0.
		return Id() == 99 || Id() == 102 ? 1 : Id() == 100 ? 2 : 0;
		}

	
	public void LoadFromBufferL(byte[] buf) throws IOException
		{
		TReader reader = new TReader(buf);
		// The options value is read and discarded. SaveToBufferL always writes 0 there.
		reader.nextUnsignedShort(); // KFolderOptions
		iName = reader.nextString();
		}

	
	public byte[] SaveToBufferL()
		{
		TWriter writer = new TWriter();
		writer.writeUnsignedShort(0);
		writer.writeString(Name());
		byte[] res = writer.getBytes();
		return res;
		}

	
	public String Name()
		{
		return iName;
		}

	
	public void SetIconId(int aIconId)
		{
		// A folder's icon comes from its id, so it cannot be set.
		assert(false);
		}

	
	public void SetNameL(String aName)
		{
		// Unlike Card, a null name is stored as is.
		iName = aName;
		}
	
	
	private Folder()
		{
		}
	
	private Folder(final int aFormat)
		{
		iFormat = aFormat;
		}
	
	
	@Override
	public String toString() {
		return "Folder [iFormat=" + iFormat + ", iName=" + iName + ", id="+Id() +"]";
	}


	private int iFormat;
	private String iName = "";


	private static final Model.ItemFactory FolderFactory= new Model.ItemFactory()
		{
		public MItem apply(final int aFormat)
			{
			return new Folder(aFormat);
			}
		};
		
	private static final Model.ItemCondition FolderCondition= new Model.ItemCondition()
		{
		public boolean apply(MItem aItem)
			{
			return true;
			}
		};
	
	}
