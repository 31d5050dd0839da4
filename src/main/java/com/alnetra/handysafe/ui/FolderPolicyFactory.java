package com.alnetra.handysafe.ui;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;

import com.alnetra.handysafe.model.Model;

import java.io.IOException;

/**
 * Maps a folder id to the policy that adjusts the menu groups for that folder. Policies only hide,
 * show or enable groups already present in the menu.
 */
public final class FolderPolicyFactory {
	
	static public interface MFolderPolicy {
		
		void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext);
		void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext);
		
	}
	
	/**
	 * One shared instance per policy, so getPolicy never allocates.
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
		// Any id other than the four listed, including negatives, falls back to defaultPolicy.
		return aFolderId == 0 ? rootPolicy :
			aFolderId == 101 ? searchPolicy :
            aFolderId == 102 ? trashPolicy :
            aFolderId == 100 ? templatesPolicy :
			defaultPolicy;
 	}
 	
    static private final class TemplatesPolicy implements MFolderPolicy {

        public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
            // Must run first, because the setGroup calls below override whatever the trash policy
            // set for the same groups.
            trashPolicy.onCreateOptionsMenu(aOptionsMenu, aContext);
			aOptionsMenu.setGroupVisible(9, false);
            aOptionsMenu.setGroupVisible(10, false);
			aOptionsMenu.setGroupVisible(11, false);
			aOptionsMenu.setGroupVisible(5, false);

        }

        public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
            // Same ordering rule as the options menu: trash settings first, then the template
            // overrides.
            trashPolicy.onCreateContextMenu(aContextMenu, aItemId, aIsFolder, aContext);
            aContextMenu.setGroupVisible(3, true);
            aContextMenu.setGroupVisible(8, false);
            aContextMenu.setGroupVisible(10, false);
			aContextMenu.setGroupVisible(11, false);
            aContextMenu.setGroupVisible(6, false);
			aContextMenu.setGroupVisible(4, true);
			aContextMenu.setGroupVisible(7, true);
			aContextMenu.setGroupVisible(8, true);
			aContextMenu.setGroupVisible(12, true);

        }

    }
 	
	static private final class DefaultPolicy implements MFolderPolicy {

		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			aOptionsMenu.setGroupVisible(9, false);
			aOptionsMenu.setGroupVisible(10, false);
			aOptionsMenu.setGroupVisible(11, false);
			aOptionsMenu.setGroupVisible(5, false);

		}

		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			// The item id is used as a folder id, so the long-pressed item's own policy prepares
			// this context menu. For example, item 102 runs TrashPolicy.onCreateOptionsMenu on a
			// ContextMenu.
			getPolicy(aItemId).onCreateOptionsMenu(aContextMenu, aContext);
			// Group 4 is shown only for items that are not folders.
			aContextMenu.setGroupVisible(4, !aIsFolder);
			aContextMenu.setGroupVisible(6, false);
			aContextMenu.setGroupVisible(11, false);
		}
		
	}
	
	static private final class RootPolicy implements MFolderPolicy {

		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			aOptionsMenu.setGroupVisible(7, false);
			aOptionsMenu.setGroupVisible(8, false);
			aOptionsMenu.setGroupVisible(12, false);
			aOptionsMenu.setGroupVisible(4, false);
			aOptionsMenu.setGroupVisible(9, false);
			aOptionsMenu.setGroupVisible(10, false);
			aOptionsMenu.setGroupVisible(11, false);
			aOptionsMenu.setGroupVisible(5, false);
		}

		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			getPolicy(aItemId).onCreateOptionsMenu(aContextMenu, aContext);
			aContextMenu.setGroupVisible(4, !aIsFolder);
			aContextMenu.setGroupVisible(6, false);
		}
		
	}

	static private final class TrashPolicy implements MFolderPolicy {
		
		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			// Requires at least one item in the menu, since getItem(0) throws otherwise. The first
			// item may have no submenu, hence the null check.
			SubMenu items = aOptionsMenu.getItem(0).getSubMenu();
			if (items != null) {
				items.setGroupVisible(101, false);
				items.setGroupVisible(103, false);
			}
			
			aOptionsMenu.setGroupVisible(4, false);
			aOptionsMenu.setGroupVisible(7, false);
			aOptionsMenu.setGroupVisible(8, false);
			aOptionsMenu.setGroupVisible(12, false);
			aOptionsMenu.setGroupVisible(5, false);
			aOptionsMenu.setGroupVisible(10, false);
			// Stays true if opening the session or counting throws IOException, so groups 9 and 11
			// end up hidden or disabled.
			boolean trashIsEmpty = true;
			Model.Session s = null;
			try {
				s = Model.getInstance().SessionL(aContext);
				trashIsEmpty = ModelUtils.CountTrashedItemsL(s) == 0;
			} catch (IOException e) {} finally {
				// The session is closed on both paths; it is null only if SessionL itself threw.
				if (s != null) {
					s.close();
				}
			}
			// Also reached from context menus through getPolicy. There, groups 9 and 11 are hidden
			// when the trash is empty; in the options menu they stay visible but are disabled.
			if (aOptionsMenu instanceof ContextMenu) {
				aOptionsMenu.setGroupVisible(9, !trashIsEmpty);
				aOptionsMenu.setGroupVisible(11, !trashIsEmpty);
				aOptionsMenu.setGroupVisible(10, false);
			} else {
				aOptionsMenu.setGroupEnabled(9, !trashIsEmpty);
				aOptionsMenu.setGroupEnabled(11, !trashIsEmpty);
				aOptionsMenu.setGroupVisible(10, false);
			}
			
		}

		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			aContextMenu.setGroupVisible(3, false);
			aContextMenu.setGroupVisible(4, false);
			aContextMenu.setGroupVisible(7, false);
			aContextMenu.setGroupVisible(12, true);
            aContextMenu.setGroupVisible(9, false);
            aContextMenu.setGroupVisible(6, false);
            aContextMenu.setGroupVisible(11, false);
		}
		
	}
	
	static private final class SearchPolicy implements MFolderPolicy {

		public void onCreateOptionsMenu(Menu aOptionsMenu, Context aContext) {
			aOptionsMenu.setGroupVisible(1, false);
			aOptionsMenu.setGroupVisible(7, false);
			aOptionsMenu.setGroupVisible(8, false);
			aOptionsMenu.setGroupVisible(12, false);
			aOptionsMenu.setGroupVisible(4, false);
			aOptionsMenu.setGroupVisible(9, false);
			aOptionsMenu.setGroupVisible(10, false);
			aOptionsMenu.setGroupVisible(11, false);
            aOptionsMenu.setGroupVisible(15, false);

		}

		public void onCreateContextMenu(Menu aContextMenu, int aItemId, boolean aIsFolder, Context aContext) {
			aContextMenu.setGroupVisible(9, false);
			aContextMenu.setGroupVisible(10, false);
			aContextMenu.setGroupVisible(11, false);
			aContextMenu.setGroupVisible(4, true);
		}		
		
	}

}
