/*
 * Decides which menu groups are visible or enabled in folder option menus and item context menus,
 * depending on the folder or item id. getPolicy maps an id to one of five shared policy objects,
 * and each policy only toggles groups, by Commands ids, on a menu the caller has already built.
 * Some policies build on others: TemplatesPolicy runs TrashPolicy first and then overrides it, and
 * the default and root context menus apply the pressed item's own options-menu policy before
 * adjusting. Only TrashPolicy reads the model, opening a session to count trashed items.
 */
package com.alnetra.handysafe.ui;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;

import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;

import java.io.IOException;

public final class FolderPolicyFactory {
	
	/**
	 * Implementations never add or remove items; they only show, hide, enable or disable groups
	 * already in the menu, so the call must come after the menu is inflated.
	 */
	static public interface MFolderPolicy {
		
		void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext);
		void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext);
		
	}
	
	/**
	 * The policies hold no fields, so one instance of each serves every menu and every folder.
	 */
	static private MFolderPolicy defaultPolicy = new DefaultPolicy();
	
	static private MFolderPolicy rootPolicy = new RootPolicy();
	
	static private MFolderPolicy trashPolicy = new TrashPolicy();

	static private MFolderPolicy templatesPolicy = new TemplatesPolicy();
	
	static private MFolderPolicy searchPolicy = new SearchPolicy();
	
	private FolderPolicyFactory() {
	}
	 
	// 0: root folder, 101: search results, 102: trash folder, 100: templates folder
	static public MFolderPolicy getPolicy(int aFolderId) {
		// Checks run in order, and any id not matched, including ordinary folder and card ids,
		// falls through to defaultPolicy.
		return aFolderId == 0 ? rootPolicy :
			aFolderId == ModelDef.KSyncUidSearchResultFolder ? searchPolicy :
            aFolderId == ModelDef.KSyncUidTrashFolder ? trashPolicy :
            aFolderId == ModelDef.KSyncUidTemplateFolder ? templatesPolicy :
			defaultPolicy;
 	}
 	
    static private final class TemplatesPolicy implements MFolderPolicy {

        /**
         * Runs the trash rules first, which hide the new-card and new-folder entries and the item
         * commands, then hides Clear and Restore all, which TrashPolicy may have left visible or
         * enabled.
         */
        public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
            trashPolicy.onCreateOptionsMenu(aOptionsMenu, aContext);
			aOptionsMenu.setGroupVisible(Commands.CMD_CLEAR, false);
            aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_FIND_AGAIN, false);

        }

        /**
         * Starts from the trash context rules and then turns Open, Edit, Rename and Move back on,
         * so templates can be edited like normal items.
         */
        public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
            trashPolicy.onCreateContextMenu(aContextMenu, aItemId, aIsFolder, aContext);
            aContextMenu.setGroupVisible(Commands.CMD_OPEN, true);
            aContextMenu.setGroupVisible(Commands.CMD_DELETE, false);
            aContextMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			aContextMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
            aContextMenu.setGroupVisible(Commands.CMD_LOCATE, false);
			aContextMenu.setGroupVisible(Commands.CMD_EDIT, true);
			aContextMenu.setGroupVisible(Commands.CMD_RENAME, true);
			// Delete ends visible, because this later call overrides the hide a few lines above.
			aContextMenu.setGroupVisible(Commands.CMD_DELETE, true);
			aContextMenu.setGroupVisible(Commands.CMD_MOVE_TO_FOLDER, true);

        }

    }
 	
	static private final class DefaultPolicy implements MFolderPolicy {

		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			aOptionsMenu.setGroupVisible(Commands.CMD_CLEAR, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_FIND_AGAIN, false);

		}

		/**
		 * Applies the options policy of the pressed item's id, not of the current folder. A plain
		 * subfolder gets DefaultPolicy's hiding, while a long press on the trash folder gets
		 * TrashPolicy's context-menu branch, which shows Empty only when the trash has items.
		 */
		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			getPolicy(aItemId).onCreateOptionsMenu(aContextMenu, aContext);
			// Edit is shown only for items that are not folders.
			aContextMenu.setGroupVisible(Commands.CMD_EDIT, !aIsFolder);
			aContextMenu.setGroupVisible(Commands.CMD_LOCATE, false);
			aContextMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
		}
		
	}
	
	static private final class RootPolicy implements MFolderPolicy {

		/**
		 * In the root folder the options menu hides the item commands, the trash commands and Find
		 * again.
		 */
		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			aOptionsMenu.setGroupVisible(Commands.CMD_RENAME, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_DELETE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_MOVE_TO_FOLDER, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_EDIT, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_CLEAR, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_FIND_AGAIN, false);
		}

		/**
		 * Same pattern as DefaultPolicy, but Restore all is left as the item's policy set it. For
		 * example, a long press on the trash folder shows Restore all when the trash is not empty.
		 */
		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			getPolicy(aItemId).onCreateOptionsMenu(aContextMenu, aContext);
			aContextMenu.setGroupVisible(Commands.CMD_EDIT, !aIsFolder);
			aContextMenu.setGroupVisible(Commands.CMD_LOCATE, false);
		}
		
	}

	static private final class TrashPolicy implements MFolderPolicy {
		
		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			// The New submenu is taken to be the first item, and it is null when that item has no
			// submenu, for example in a context menu.
			SubMenu items = aOptionsMenu.getItem(0).getSubMenu();
			if (items != null) {
				items.setGroupVisible(Commands.CMD_NEW_CARD, false);
				items.setGroupVisible(Commands.CMD_NEW_FOLDER, false);
			}
			
			aOptionsMenu.setGroupVisible(Commands.CMD_EDIT, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RENAME, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_DELETE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_MOVE_TO_FOLDER, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_FIND_AGAIN, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			// Stays true if opening the session or counting throws IOException, so Empty and
			// Restore all end up hidden or disabled.
			boolean trashIsEmpty = true;
			// The session is closed in finally, whether counting succeeds or throws.
			Model.Session s = null;
			try {
				s = Model.getInstance().SessionL(aContext);
				trashIsEmpty = ModelUtils.CountTrashedItemsL(s) == 0;
			} catch (IOException e) {} finally {
				if (s != null) {
					s.close();
				}
			}
			// Also reached from context menus through getPolicy. There, Empty and Restore all are
			// hidden when the trash is empty; in the options menu they stay visible but are disabled.
			if (aOptionsMenu instanceof ContextMenu) {
				aOptionsMenu.setGroupVisible(Commands.CMD_CLEAR, !trashIsEmpty);
				aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, !trashIsEmpty);
				aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			} else {
				aOptionsMenu.setGroupEnabled(Commands.CMD_CLEAR, !trashIsEmpty);
				aOptionsMenu.setGroupEnabled(Commands.CMD_RESTORE_ALL, !trashIsEmpty);
				aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			}
			
		}

		/**
		 * Inside the trash an item can be moved out but not opened, edited or renamed. Groups not
		 * touched here keep their inflated state.
		 */
		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			aContextMenu.setGroupVisible(Commands.CMD_OPEN, false);
			aContextMenu.setGroupVisible(Commands.CMD_EDIT, false);
			aContextMenu.setGroupVisible(Commands.CMD_RENAME, false);
			aContextMenu.setGroupVisible(Commands.CMD_MOVE_TO_FOLDER, true);
            aContextMenu.setGroupVisible(Commands.CMD_CLEAR, false);
            aContextMenu.setGroupVisible(Commands.CMD_LOCATE, false);
            aContextMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
		}
		
	}
	
	static private final class SearchPolicy implements MFolderPolicy {

		/**
		 * In search results the options menu hides creating, editing, moving and trash commands,
		 * and also Find, leaving Find again usable.
		 */
		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			aOptionsMenu.setGroupVisible(Commands.CMD_NEW, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RENAME, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_DELETE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_MOVE_TO_FOLDER, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_EDIT, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_CLEAR, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			aOptionsMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
            aOptionsMenu.setGroupVisible(Commands.CMD_FIND, false);

		}

		/**
		 * Found items stay editable, and the trash restore and clear commands are hidden.
		 */
		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			aContextMenu.setGroupVisible(Commands.CMD_CLEAR, false);
			aContextMenu.setGroupVisible(Commands.CMD_RESTORE, false);
			aContextMenu.setGroupVisible(Commands.CMD_RESTORE_ALL, false);
			aContextMenu.setGroupVisible(Commands.CMD_EDIT, true);
		}		
		
	}

}
