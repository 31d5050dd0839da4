package com.alnetra.handysafe.model;

/**
 * The abstract base class for all cards.  It provides APIs to
 * access the fields of the card it represents.
 */
public interface MCard {

	/**
	 * Returns the number of fields found in the card.
	 */
	int FieldCount();

	/**
	 * Returns the type of a field.
	 * 
	 * @param aIndex the index of the field to query about
	 */
	int FieldType(int aIndex);

	/**
	 * Returns the prompt of the field identified by the <tt>aIndex</tt>
	 * parameter.
	 * 
	 * @param aIndex the index of the field to query about
	 * @return the prompt
	 */
	String Prompt(int aIndex);

	/**
	 * Returns the value of the field identified by the <tt>aIndex</tt>
	 * parameter.
	 * 
	 * @param aIndex the index of the field to query about
	 * @return the value
	 */
	String Value(int aIndex);

	/**
	 * Sets the value of a field.
	 * 
	 * @param aIndex the index of the field to set the value of
	 * @param aValue the value
	 */
	void SetValueL(int aIndex, String aValue);

	/**
	 * Returns the note of the card.
	 */
	String Note();

	/**
	 * Sets the note of the card.
	 */
	void SetNoteL(String aNote);

	/**
	 * Adds a field to the card.
	 */
	void AddFieldL(int aFieldType, String aPrompt, String aValue);
}
