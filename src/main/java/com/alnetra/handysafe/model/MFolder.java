package com.alnetra.handysafe.model;

import java.io.IOException;

/**
 * The abstract base class all folders.  It provides APIs to access their
 * sub-items.
 */
public interface MFolder {

    /**
     * Creates a new card.
     */
    MItem CreateCardL(Model model);

    /**
     * Creates a new folder.
     */
    MItem CreateFolderL(Model model, String name);

    /**
     * Retrieves the cards in the folder.
     * 
     * @param session the session
     * @exception IOException 
     */
    ItemCollection GetCardsL(Model.Session session) throws IOException;

    /**
     * Retrieves the subfolders of the folder.
     * 
     * @param session the session
     * @exception IOException 
     */
    ItemCollection GetSubfoldersL(Model.Session session) throws IOException;
}
