package com.alnetra.handysafe.model;

import java.io.IOException;

public class Folder extends AbstractItem implements MFolder
	{
	
	public static void RegisterFoldersL(final Model aModel)
		{
		aModel.RegisterFactoryL(TRecordFormat.EFormatFolder | TRecordFormat.EFlagVirtual, FolderFactory);
		aModel.RegisterFactoryL(TRecordFormat.EFormatFolder, FolderFactory);
		aModel.RegisterFactoryL(TRecordFormat.EFormatTemplateFolder, FolderFactory);
		
		aModel.RegisterCreateConditionL(FolderCondition);
		aModel.RegisterMoveConditionL(FolderCondition);
		aModel.RegisterRemoveConditionL(FolderCondition);
		}
	

	public static void CreateRootFolderL(Model aModel, final String aName)
		{
		// The root folder is virtual, has parent -1, and is saved through the Model with id 0.
		MItem  item = aModel.NewItemL(TRecordFormat.EFormatFolder | TRecordFormat.EFlagVirtual);
		item.SetParentId(-1);
		item.SetNameL(aName);
		item.SaveAsL(aModel, 0);
		}

	public MItem CreateCardL(Model aModel) 
		{
		// The new card has this folder as its parent. It is not saved here.
		MItem item = aModel.NewItemL(TRecordFormat.EFormatCard2);
		item.SetParentId(Id());
		return item;
		}


	public MItem CreateFolderL(Model aModel, final String aName) 
		{
		MItem item = aModel.NewItemL(TRecordFormat.EFormatFolder);
		item.SetNameL(aName);
		item.SetParentId(Id());
		return item;
		}
	
	public ItemCollection GetCardsL(Model.Session aSession) throws IOException
		{
		// The unfiled folder collects cards whose parent is 0, and the all folder those whose
		// parent is -1. Any other folder uses its own id. Each case queries the card formats and
		// links into one collection, in that order.
		if(Id() == ModelDef.KSyncUidUnfiledFolder)
			{
			ItemCollection result = new ItemCollection();
			aSession.GetChildrenL(result, 0, TRecordFormat.EFormatCard1, TRecordFormat.EMaskType);
			aSession.GetChildrenL(result, 0, TRecordFormat.EFormatCard2, TRecordFormat.EMaskType);
			aSession.GetChildrenL(result, 0, TRecordFormat.EFormatLink, TRecordFormat.EMaskType);
			aSession.GetChildrenL(result, 0, TRecordFormat.EFormatGraphicalCard, TRecordFormat.EMaskType);
			return result;
			}
		else
			{
			if( Id() == ModelDef.KSyncUidAllFolder)
				{
				ItemCollection result = new ItemCollection();
				aSession.GetChildrenL(result, -1, TRecordFormat.EFormatCard1, TRecordFormat.EMaskType);
				aSession.GetChildrenL(result, -1, TRecordFormat.EFormatCard2, TRecordFormat.EMaskType);
				aSession.GetChildrenL(result, -1, TRecordFormat.EFormatLink, TRecordFormat.EMaskType);
				aSession.GetChildrenL(result, -1, TRecordFormat.EFormatGraphicalCard, TRecordFormat.EMaskType);
				return result;
				}
			else
				{
				ItemCollection result = new ItemCollection();
				aSession.GetChildrenL(result, Id(), TRecordFormat.EFormatCard1, TRecordFormat.EMaskType);
				aSession.GetChildrenL(result, Id(), TRecordFormat.EFormatCard2, TRecordFormat.EMaskType);
				aSession.GetChildrenL(result, Id(), TRecordFormat.EFormatLink, TRecordFormat.EMaskType);
				aSession.GetChildrenL(result, Id(), TRecordFormat.EFormatGraphicalCard, TRecordFormat.EMaskType);
				return result;
				}
			}
		}

	
	public ItemCollection GetSubfoldersL(Model.Session aSession) throws IOException
		{
		// Only folder children are listed as subfolders.
		return aSession.GetChildrenL(Id(), TRecordFormat.EFormatFolder, TRecordFormat.EMaskType);
		}

	
	public int Format()
		{
		return iFormat;
		}

	
	public int IconId()
		{
		// The unfiled and trash folders get icon 1, the templates folder icon 2, and every other
		// folder 0.
		return Id() == ModelDef.KSyncUidUnfiledFolder || Id() == ModelDef.KSyncUidTrashFolder ? 1
				: Id() == ModelDef.KSyncUidTemplateFolder ? 2 : 0;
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
