/*
 * A card built from graphical fields. iFields holds every field in storage order. iOrder holds the
 * focus order of all fields except the name and note, which iName and iNote point to. Focus orders
 * are 0 for the note, 1 for the name and i+2 for iOrder index i. AddFieldL, SetFieldOrder and
 * LookupFocusOrder use these orders, while serialization writes iFields indices from
 * LookupGraphicalOrder. The MCard index methods go through iOrder, so they never reach the name or
 * note.
 */
package com.alnetra.handysafe.model;

import java.io.IOException;
import java.util.ArrayList;

public class GraphicalCard extends AbstractItem implements MCard, MGraphicalCard
	{

	public static void RegisterGraphicalCardL(final Model aModel)
		{
		aModel.RegisterFactoryL(TRecordFormat.EFormatGraphicalCard, CardFactory);
		aModel.RegisterFactoryL(TRecordFormat.EFormatGraphicalCard | TRecordFormat.EFlagVirtual, CardFactory);
		}
	
	@Override
    public void AddFieldL(int aType, String aPrompt, String aValue)
    	{
		// Appends at the end of the focus order: size+2 is the first order after the note and name
		// slots.
		AddFieldL( aType, aPrompt, aValue, iOrder.size() + 2);
    	}

	@Override
    public int FieldCount()
    	{
		// Counts only ordered fields. A card with a name, a note and three other fields gives 3
		// here and 5 from GraphicalFieldCount.
		return iOrder.size(); 
    	}

	@Override
    public int FieldType(int aIndex)
    	{
		return iOrder.get(aIndex).Type();
    	}

	@Override
    public String Note()
    	{
		return iNote == null ? "" : iNote.Value();
    	}

	@Override
    public String Prompt(int aIndex)
    	{
		return iOrder.get(aIndex).Prompt();
    	}

	@Override
    public void SetNoteL(String aNote)
    	{
		// The first call creates a note field at focus order 0.
		if( iNote == null) 
			AddFieldL(TSafeFieldType.ESafeFieldNote, "", aNote, 0);
		else
			iNote.SetValueL(aNote);
    	}
	
	@Override
    public String Value(int aIndex)
    	{
		return iOrder.get(aIndex).Value();
    	}

	/**
	 * Order -1 means append. Otherwise it must lie in 0..size+2; with three ordered fields, 2
	 * inserts at the front of iOrder and 5 appends after them.
	 */
	public MGraphicalField AddFieldL(int aField, String aPromt, String aValue, int aOrder)
		{
		final ArrayList<GraphicalField> order = iOrder;
		if(aOrder == -1)
			aOrder = order.size() + 2;
		if(aOrder < 0 || aOrder > order.size() + 2)
			throw new IllegalArgumentException("Invalid aOrder");
		GraphicalField field = new GraphicalField();
		field.SetType(aField);
		field.SetPromptL(aPromt);
		field.SetValueL(aValue);
		iFields.add(field);
		// Orders 0 and 1 repoint iNote or iName, and the field they replace leaves iFields.
		switch(aOrder)
			{
			// When there is no current note or name, remove(null) finds nothing, since every
			// element of iFields is a created field.
			case 0: iFields.remove(iNote); iNote = field; break;
			case 1: iFields.remove(iName); iName = field; break;
			default: order.add(aOrder-2, field);
			}
		return field;
		}

	public int Background()
		{
		return iBackground;
		}

	
	public MGraphicalField Field(int aIndex)
		{
		return iFields.get(aIndex);
		}

	
	/**
	 * Maps a storage index to its focus order, or to -1 if the field is neither the name, the note
	 * nor in iOrder.
	 */
	public int FieldOrder(int aIndex)
		{
		return LookupFocusOrder(iFields.get(aIndex));
		}

	
	public int Foreground()
		{
		return iForeground;
		}

	
	public int GraphicalFieldCount()
		{
		return iFields.size();
		}

	
	public void SetBackground(final int aBackground)
		{
		iBackground = aBackground;
		}

	
	/**
	 * The field at aIndex must be an ordered field (focus order 2 or more), and aOrder counts from
	 * 2 as in AddFieldL. For example, moving order 4 to 2 removes iOrder[2] and inserts it at
	 * index 0.
	 */
	public void SetFieldOrder(int aIndex, int aOrder)
		{
		final int o = LookupFocusOrder(iFields.get(aIndex));
		final ArrayList<GraphicalField> order = iOrder;
		GraphicalField field = order.get(o - 2); 
		order.remove(o - 2);
		// The bound is checked against the list after the field was removed, so aOrder-2 equal to
		// the new size appends.
		if( (aOrder - 2) > order.size())
			throw new AssertionError("Out of range");
		order.add(aOrder - 2, field);
		}

	
	public boolean NoMirrorLayout()
		{
		return iNoMirrorLayout != 0;
		}

	
	public void SetNoMirrorLayout(boolean aMirrorLayout)
		{
		// Kept as an int because the buffer stores it as one.
		iNoMirrorLayout = aMirrorLayout ? 1 : 0; 
		}

	
	public void SetForeground(final int aForeground)
		{
		this.iForeground = aForeground;
		}

	
	/**
	 * Since LoadFromBufferL requires the stored format to equal Format(), a buffer saved with the
	 * virtual flag no longer loads into this item after this call.
	 */
	public void MakeNotVirtual()
		{
		iFormat&= ~TRecordFormat.EFlagVirtual;
		}
	
	
	public int Format()
		{
		return iFormat;
		}

	
	public int IconId()
		{
		return iIcon;
		}
	
	
	public void SetIconId(int aIconId)
		{
		iIcon = aIconId;
		}

	
	public String Name()
		{
		return iName == null ? "" : iName.Value();
		}

	
	public void SetNameL(String aName)
		{
		// The first call creates a text field at focus order 1.
		if(iName == null)
			AddFieldL(TSafeFieldType.ESafeFieldText, "", aName, 1);
		else
			iName.SetValueL(aName);
		}

	
	/**
	 * Buffer layout: a uint32 format, then icon, foreground, background and mirror flag, a 0
	 * check, the field count and the fields, the name and note indices into the fields (-1 for
	 * none), another 0 check, and the order count followed by iFields indices in focus order.
	 */
	public void LoadFromBufferL(byte[] buf) throws IOException
		{
		final ArrayList<GraphicalField> fields = iFields;
		final ArrayList<GraphicalField> order = iOrder;
		// Clears earlier contents so fields are not appended to old ones; iNoMirrorLayout is not
		// reset here but is read below.
		InitializeL();

		TReader2 reader = new TReader2(buf);
		int format = (int)reader.nextUint32();
		// The stored format must equal this item's format, including the virtual flag.
		if(format != Format())
			throw new IOException("Format is corrupt");
		
		iIcon = reader.nextInt();
		iForeground = reader.nextInt();
		iBackground = reader.nextInt();
		iNoMirrorLayout = reader.nextInt();
		
		int check = reader.nextInt();
		if(check != 0)
			throw new IOException("Check not passed");
		
		int count = reader.nextInt();
		if(count < 0)
			throw new IOException("Array size is corrupt");
		
		for(int i=0; i<count; ++i)
			{
			GraphicalField field = new GraphicalField();
			field.LoadL(reader);
			fields.add(field);
			}
		//read name order and note order
		int nameOrder = reader.nextInt();
		int noteOrder = reader.nextInt();
		if(nameOrder < -1 || noteOrder < -1 || nameOrder >= count || noteOrder >= count)
			throw new IOException("(name|note)Order corrupt");
		if(nameOrder != -1)
			iName = fields.get(nameOrder);
		if(noteOrder != -1)
			iNote = fields.get(noteOrder);
		
		//read fields order
		check = reader.nextInt();
		count = reader.nextInt();
		// The ordered entries plus the name and note slots must cover every field. For example,
		// five fields with both a name and a note need three order entries.
		if(check != 0 || count + (iName==null?0:1) + (iNote==null?0:1) != fields.size())
			throw new IOException("Order corrupt");
		
		int fc = fields.size();
		for(int i=0; i<count; ++i)
			{
			int value = reader.nextInt();
			if(value<0 || value >= fc)
				throw new IOException("Order corrupt");
			order.add(fields.get(value));
			}
		}

	
	/**
	 * Writes the layout that LoadFromBufferL reads. The name and note go out as their indices in
	 * iFields, -1 when absent, and the focus order as iFields indices.
	 */
	public byte[] SaveToBufferL()
		{
		ArrayList<GraphicalField> fields = iFields;
		ArrayList<GraphicalField> order = iOrder;
		TWriter2 writer = new TWriter2();
		writer.writeInt(Format());
		writer.writeInt(iIcon);
		writer.writeInt(iForeground);
		writer.writeInt(iBackground);
		writer.writeInt(iNoMirrorLayout);
		//Fields array and affiliated data
		int count = fields.size();
		writer.writeInt(0);
		writer.writeInt(count);
		for(GraphicalField f : fields)
			f.SaveL(writer);
		int n = LookupGraphicalOrder(iName);
		int p = LookupGraphicalOrder(iNote);
		writer.writeInt(n);
		writer.writeInt(p);
		//Fields order
		count = order.size();
		writer.writeInt(0);
		writer.writeInt(count);
		for(GraphicalField f : order)
			writer.writeInt(LookupGraphicalOrder(f));
		return writer.getBytes();
		}

	
	/**
	 * Restores the initial icon 1 and clears every field reference before a load.
	 */
	private void InitializeL()
		{
		iFields.clear();
		iOrder.clear();
		iName = null;
		iNote = null;
		iIcon = 1;
		iForeground = 0;
		iBackground = 0;
		}

	ArrayList<GraphicalField> iFields = new ArrayList<GraphicalField>();
	ArrayList<GraphicalField> iOrder = new ArrayList<GraphicalField>();
	int iFormat;
	int iIcon = 1;
	int iForeground;
	int iBackground;
	GraphicalField iName;
	GraphicalField iNote;
	int iNoMirrorLayout;
	
	/**
	 * Compares by reference: 0 for the note, 1 for the name, i+2 for iOrder index i, and -1 for
	 * null or an unknown field.
	 */
	private int LookupFocusOrder(GraphicalField aField)
		{
		if(aField == null)
			return -1;
		if(aField == iName)
			return 1;
		if(aField == iNote)
			return 0;

		final ArrayList<GraphicalField> order = iOrder;
		final int count = order.size();
		for(int i=0; i<count; ++i)
			if(aField == order.get(i))
				return i+2;
		
		return -1;
		}
	
	
	/**
	 * Returns the field's index in iFields by reference, or -1 for null or a field not in the
	 * list.
	 */
	private int LookupGraphicalOrder(GraphicalField aField)
		{
		if(aField != null)
			{
			final ArrayList<GraphicalField> fields = iFields;
			final int count = fields.size();
			for(int i=0; i<count; ++i)
				if(aField == fields.get(i))
					return i;
			return -1;
			}
		else
			return -1;
		}

	private GraphicalCard()
		{

		}

	private GraphicalCard(int aFormat)
		{
		iFormat = aFormat;
		}

	private static final Model.ItemFactory CardFactory = new Model.ItemFactory()
		{
		public MItem apply(final int aFormat)
			{
			return new GraphicalCard(aFormat);
			}
		};
	
	@Override
	public String toString() {
		return "GraphicalCard [iBackground=" + iBackground + ", iFields="
				+ iFields + ", iForeground=" + iForeground + ", iFormat="
				+ iFormat + ", iIcon=" + iIcon + ", iName=" + iName
				+ ", iNote=" + iNote + ", iOrder=" + iOrder + "]";
	}

	@Override
    public void SetValueL(int aIndex, String aValue)
    	{
		// aIndex indexes iOrder, so the name and note are changed through SetNameL and SetNoteL
		// instead.
		iOrder.get(aIndex).SetValueL(aValue);
    	}
	}
