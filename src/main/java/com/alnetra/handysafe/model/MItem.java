package com.alnetra.handysafe.model;

import java.io.IOException;

/**
 * The abstract base class for all items.  An item is a card, a folder,
 * &hellip; basically anything that has a name, can be modified and
 * saved.  Use {@link MCard} and {@link MFolder} for more functional
 * base classes.
 */
public interface MItem {
    /**
     * Loads the item from a buffer.
     * 
     * @param buffer the buffer containing the saved item
     */
    void LoadFromBufferL(byte[] buffer) throws IOException;

    /**
     * Saves the item to a buffer.
     * 
     * @return the saved item
     */
    byte[] SaveToBufferL();

    /**
     * Saves the item.
     * 
     * @param model the model
     */

    void SaveL(Model model);

    /**
     * Saves the item with a different id (a new id specified by aId).
     * 
     * @param model Model to save the item in
     */
    void SaveAsL(Model model, int aId);

    /**
     * Saves the item.
     * 
     * @param session the session
     * @exception IOException 
     */
    void SaveL(Model.Session session) throws IOException;

    /**
     * Saves the item with a different id (a new id specified by aId).
     * 
     * @param session the session
     * @param aId the id
     * @exception IOException 
     */
    void SaveAsL(Model.Session session, int aId) throws IOException;

    /**
     * Removes the item from the database.
     * 
     * @param session the session
     * @exception IOException 
     */
    void RemoveL(Model.Session session) throws IOException;

    /**
     * Returns a collection of ids of the item's children.
     * 
     * @param session the session
     * @exception IOException
     */
    ItemCollection GetChildrenL(Model.Session session) throws IOException;

    /**
     * Returns the ID of the item.
     */
    int Id();

    /**
     * Sets the ID.  Direct use is discouraged.  Use the
     * session class to assign ids.
     */
    void SetId(int aId);

    /**
     * Returns the ID of the folder that contains this item.
     */
    int ParentId();

    /**
     * Sets the parent
     */
    void SetParentId(int aId);

    /**
     * Returns the name of the item.  All items have names.
     */
    String Name();

    /**
     * Sets the name of the item.
     * 
     * @param name the name to set
     */
    void SetNameL(String name);

    /**
     * Returns the format of the item.  This method helps to identify a
     * record given its base class {@link MItem}.
     */
    int Format();

    /**
     * Returns the id of the item's icon.
     */
    int IconId();

    /**
     * Sets the id of the item's icon.
     */
    void SetIconId(int iconId);
}
