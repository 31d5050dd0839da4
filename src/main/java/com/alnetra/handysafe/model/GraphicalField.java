/*
 * One field of a graphical card: a type, a prompt, a value and optional GraphicMetadata.
 * Graphics() returns the metadata or null, while GraphicsL() creates it on first use. LoadL and
 * SaveL write an int flag after the strings, and the metadata follows only when that flag is
 * nonzero.
 */
package com.alnetra.handysafe.model;

import java.io.IOException;

public class GraphicalField implements MGraphicalField
	{

	@Override
	public MGraphicalMetadata Graphics()
		{
		return iMeta;
		}

	
	public MGraphicalMetadata GraphicsL()
		{
		// Creates metadata lazily, so a field whose metadata was never requested stays without
		// any.
		if(iMeta == null)
			iMeta = new GraphicMetadata(); 
		return iMeta;
		}

	
	public String Prompt()
		{
		return iPrompt;
		}

	
	public int Type()
		{
		return iType;
		}

	
	public String Value()
		{
		return iValue;
		}

	
	void SetType(int aSafeFieldType)
		{
		iType = aSafeFieldType;
		}

	
	void SetPromptL(String aPromt)
		{
		iPrompt = aPromt == null ? "" : aPromt;
		}
	
	
	void SetValueL(String aValue)
		{
		iValue = aValue == null ? "" : aValue;
		}

	
	void LoadL(TReader2 aReader) throws IOException
		{
		iType = aReader.nextInt();
		iPrompt = aReader.nextString();
		iValue = aReader.nextString();
		int hasMeta = aReader.nextInt();
		// GraphicsL always holds a GraphicMetadata, which matches the cast.
		if(hasMeta != 0)
			((GraphicMetadata)GraphicsL()).LoadL(aReader);
		}

	
	void SaveL(TWriter2 aWriter)
		{
		// The flag is 0 whenever GraphicsL was never called and no metadata was loaded, and then
		// SaveL writes no metadata.
		int hasMeta = Graphics() == null ? 0 : 1 ; 
		aWriter.writeInt(iType);
		aWriter.writeStringCheck(iPrompt);
		aWriter.writeStringCheck(iValue);
		aWriter.writeInt(hasMeta);
		if(hasMeta != 0)
			iMeta.SaveL(aWriter);
		}

	private int iType;
	private String iPrompt;
	private String iValue;
	private GraphicMetadata iMeta;

	public GraphicalField()
		{
		// New fields start as empty text fields without metadata.
		iType = TSafeFieldType.ESafeFieldText;
		iPrompt = "";
		iValue = "";
		iMeta = null;
		}
	
	@Override
	public String toString() {
		return "GraphicalField [iMeta=" + iMeta + ", iPrompt=" + iPrompt
				+ ", iType=" + iType + ", iValue=" + iValue + "]";
	}

	}
