/*
 * A card made of an optional name, an icon id, an ordered list of typed prompt/value fields and a
 * note, serialized with TReader and TWriter. RegisterCardsL binds one factory to both card formats
 * and to the virtual card1 format. It also registers a condition that accepts every item for
 * create, move and remove. Items built by the factory go through Card(int), which fixes the format
 * and empties the name, fields and note. LoadFromBufferL and SaveToBufferL then check that format
 * to decide whether a name string leads the buffer.
 */
package com.alnetra.handysafe.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Card extends AbstractItem implements MCard 
	{
	
	public static void RegisterCardsL(Model aModel)
		{
		aModel.RegisterFactoryL(TRecordFormat.EFormatCard1, CardFactory);
		aModel.RegisterFactoryL(TRecordFormat.EFormatCard2, CardFactory);
		aModel.RegisterFactoryL(TRecordFormat.EFormatCard1 | TRecordFormat.EFlagVirtual, CardFactory);
		
		aModel.RegisterCreateConditionL(CardCondition);
		aModel.RegisterMoveConditionL(CardCondition);
		aModel.RegisterRemoveConditionL(CardCondition);
		}
	
	@Override
    public void AddFieldL(int aType, String aPrompt, String aValue)
    	{
		CardField field = new CardField();
		field.SetL(aType, aPrompt, aValue);
		iFields.add(field);
    	}

	@Override
    public int FieldCount()
    	{
		return iFields.size(); 
    	}
	
	@Override
    public int FieldType(int aIndex)
    	{
		return iFields.get(aIndex).Type();
    	}
	
	@Override
    public String Note()
    	{
		return iNote;
    	}

	@Override
    public String Prompt(int aIndex)
    	{
		return iFields.get(aIndex).Prompt(); 
    	}

	@Override
    public void SetNoteL(String aNote)
    	{
		// A null note is stored as an empty string.
		iNote = aNote == null ? "" : aNote;
    	}

	@Override
    public String Value(int aIndex)
    	{
		return iFields.get(aIndex).Value();
    	}

	public int Format()
		{
		return iFormat;
		}
	
	public int IconId()
		{
		return iIcon;
		}

	public String Name()
		{
		if(iName != null && iName.length() > 0)
			return iName;
		// Without a stored name, or with an empty one, fall back to the first non-empty field value, then the note
		Iterator<CardField> iterator = iFields.iterator();
		while(iterator.hasNext())
			{
			CardField field = iterator.next();
			if(field.Value().length() > 0)
				return field.Value();
			}
		return Note();
		}

	/**
	 * Buffer layout: a name string only when the low byte of the format is 2, then an unsigned
	 * short icon, an unsigned short field count, each field as type, prompt and value, then an
	 * optional marker 5 followed by the note.
	 */
	public void LoadFromBufferL(byte[] buf) throws IOException
		{
		ArrayList<CardField> fields = iFields;
		// The old fields are cleared so that a reload replaces them instead of appending to them.
		fields.clear();
		
		TReader reader = new TReader(buf);
		
		if( (iFormat & 0xff) == 2 )
			{
			iName = reader.nextString();
			}
		iIcon = reader.nextUnsignedShort();
		for(int count = reader.nextUnsignedShort(); count>0; count--)
			{
			CardField field = new CardField();
			field.LoadL(reader);
			fields.add(field);
			}
		
		// A buffer that ends after the fields, or one whose marker is not 5, keeps the note that
		// was there before the load.
		try
			{
			if(reader.nextUnsignedShort()!=5) return;
			}
		catch (IOException e)
			{
			return;
			}
		iNote = reader.nextNote();
		}
		
	/**
	 * Writes the layout that LoadFromBufferL reads, always with marker 5 and the note. When the
	 * format's low byte is 2, Name() is written, so an empty stored name is saved as the first
	 * non-empty field value or as the note, and it comes back as the name on reload.
	 */
	public byte[] SaveToBufferL()
		{
		ArrayList<CardField> fields = iFields;
		TWriter writer = new TWriter();
		
		if( (iFormat & 0xff) == 2 )
			{
			writer.writeString(Name());
			}
		
		writer.writeUnsignedShort(iIcon);
		
		writer.writeUnsignedShort(fields.size());
		for(CardField f : fields)
			f.SaveL(writer);
		
		writer.writeUnsignedShort(5);
		writer.writeNote(Note());
		
		return writer.getBytes();
		}

	public void SetIconId(final int aIconId)
		{
		iIcon = aIconId;
		}

	public void SetNameL(String aName)
		{
		iName = aName == null ? "" : aName;
		}
	
	/**
	 * Leaves the field list and strings null; the factory uses Card(int) instead.
	 */
	private Card()
		{
		
		}


	private Card(int aFormat)
		{
		iFormat = aFormat;
		iName = "";
		iFields = new ArrayList<CardField>();
		iNote ="";
		}
	
	@Override
	public String toString() {
		return "Card [iFields=" + iFields + ", iFormat=" + iFormat + ", iIcon="
				+ iIcon + ", iName=" + iName + ", iNote=" + iNote + ", id=" +Id()+"]";
	}
	
	private int iFormat;
	private int iIcon;
	private String iName;
	private ArrayList<CardField> iFields;
	private String iNote;
	
	@Override
    public void SetValueL(int aIndex, String aValue)
    	{
		// Writes the field's value in place; null becomes an empty string, as in CardField.SetL.
		iFields.get(aIndex).iValue =aValue == null ? "" : aValue;
    	}

	/**
	 * One typed prompt/value pair. Its type defaults to plain text until SetL or LoadL replaces
	 * it.
	 */
	private static class CardField
		{


	    public CardField()
			{
			}

		public void SetL(int aType, String aPrompt, String aValue)
			{
			iType= aType;
			iPrompt = aPrompt == null ? "" : aPrompt; 
			iValue = aValue == null ? "" :  aValue;
			}
		
		public int Type()
			{
			return iType;
			}


		public String Prompt()
			{
			return iPrompt;
			}
		

		public String Value()
			{
			return iValue;
			}


		/**
		 * Reads type, prompt and value in the same order that SaveL writes them.
		 */
		public void LoadL(TReader aReader) throws IOException
			{
			iType = aReader.nextUnsignedShort();
			iPrompt = aReader.nextString();
			iValue = aReader.nextString();
			}
		
		
		public void SaveL(TWriter aWriter)
			{
			aWriter.writeUnsignedShort(iType);
			aWriter.writeString(iPrompt);
			aWriter.writeString(iValue);
			}
		
		
		@Override
		public String toString() {
			return "CardField [iPrompt=" + iPrompt + ", iValue=" + iValue
					+ ", iType=" + TSafeFieldType.getDescription(iType) + "]";
		}

		private int iType = TSafeFieldType.ESafeFieldText;
		private String iPrompt;
		private String iValue;
		};
	
	/**
	 * Builds a Card of the requested format, which later selects the buffer layout.
	 */
	private static final Model.ItemFactory CardFactory= new Model.ItemFactory()
		{
		public MItem apply(final int aFormat)
			{
			return new Card(aFormat);
			}
		};
		
	private static final Model.ItemCondition CardCondition= new Model.ItemCondition()
		{
		public boolean apply(MItem aItem)
			{
			return true;
			}
		};
	}
