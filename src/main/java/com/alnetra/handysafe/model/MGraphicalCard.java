package com.alnetra.handysafe.model;

/**
 * Field takes the same index space as the fields of MCard.
 */
public interface MGraphicalCard {
	/**
	 * Returns the number of graphical fields 
	 */
	int GraphicalFieldCount();
	
	/**
	 * Returns the graphical field identified by the <tt>aIndex</tt> parameter.
	 * 
	 * @param aIndex the field index from <tt>MCard<tt>
	 */
	MGraphicalField Field(int aIndex);
	
	/**
	 * Adds new graphical field with the specified <tt>aFieldType</tt> before
	 * the specified <tt>aIndexToInsert</tt>
	 * 
	 * @param aFieldType the field type
	 * @param aIndexToInsert the field index
	 * @return the newly added field
	 */
	MGraphicalField AddFieldL(int aFieldType, String aPrompt, String aValue, int aIndexToInsert);
	
	void SetFieldOrder(int aIndexFrom, int aIndexTo);
	
	int FieldOrder(int aGraphicalFieldIndex);

	/**
	 * Colours are plain ints; this interface fixes no encoding for them.
	 */
	int Foreground();
	
	void SetForeground(int aForegroundColour);
	
	int Background();
	
	void SetBackground(int aBackgroundColour);
	
	void SetNoMirrorLayout(boolean aNoMirror);
	
	boolean NoMirrorLayout();
}
