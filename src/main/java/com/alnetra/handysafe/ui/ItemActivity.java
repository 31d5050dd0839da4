/*
 * Abstract base activity for screens that list folders, cards and graphical cards. It turns list
 * clicks, options-menu and context-menu choices and the Delete key into operations on the model.
 * Each model operation opens a Model session, does its work and closes the session in a finally
 * block. Confirmations and text prompts use managed dialogs keyed by integer ids, and the item a
 * dialog acts on is kept in an observer object that is saved and restored with the instance state.
 * Child activities are started with request codes 0 to 3, and onActivityResult routes their
 * results. Subclasses supply the adapter view and the adapter.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.ui.dialogutils.ErrorDialog;
import com.alnetra.handysafe.ui.dialogutils.InputDialog;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;

import java.io.IOException;

public abstract class ItemActivity extends BaseCommandsActivity {

	/**
	 * Intent extra key for the folder this screen shows. openFolder and cmdFind write it, and
	 * getCurrentFolderId reads it.
	 */
	public static final String FOLDER_ID_TAG = "com.alnetra.gridactivity.folderid";

	/**
	 * Managed dialog ids passed to showDialog, on which onCreateDialog and onPrepareDialog switch.
	 * An id equal to one the superclass handles would be taken here, because the superclass is
	 * reached only in the default branch.
	 */
	private static final int FOLDER_NAME_INPUT_DIALOG = 0;
	private static final int FOLDER_RENAME_INPUT_DIALOG = 1;
	private static final int FOLDER_DELETE_DIALOG = 2;
	private static final int FOLDER_ERASE_DIALOG = 3;
	private static final int CANT_MOVE_DIALOG = 9;
	private static final int FIND_DIALOG = 10;
	private static final int FIND_AGAIN_DIALOG = 11;
	private static final int EMPTY_TRASH_FOLDER = 12;

	/**
	 * Preferences file and key that remember the last search text, so the find dialogs open
	 * prefilled with it.
	 */
	private static final String SETTINGS = "com.alnetra.handysafe.settings";
	private static final String FIND_TEXT_KEY = "com.alnetra.handysafe.find_text";

	/**
	 * Opens the tapped item unless this screen shows the trash folder.
	 */
	protected final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// items inside the trash folder (102) are not opened
			if (getCurrentFolderId() != ModelDef.KSyncUidTrashFolder) {
				// The cast assumes the adapter holds MItem objects.
				MItem item = (MItem)parent.getItemAtPosition(position);
				cmdOpenItem(item);
			}
	    }
	};

	/**
	 * Creates a folder only when the user confirmed the prompt and a value came back. A cancel or
	 * a dismissal that is not a user action does nothing.
	 */
	private final InputDialog.OnInputDialogResult mOnNewFolderObserver = new InputDialog.OnInputDialogResult() {
		public void onInputDialogResult(String aValue, boolean aUserAction) {
			if (aUserAction && aValue != null) {
				doCmdNewFolder(aValue);
			}
		}

	};
	/**
	 * These observers are fields because a managed dialog is built once and keeps its observer.
	 * The target item id is set on the observer just before each showDialog call.
	 */
	private final OnRenameItemObserver mOnRenameItemObserver = new OnRenameItemObserver();
	private final OnDeleteItemObserver mOnDeleteItemObserver = new OnDeleteItemObserver();
	private final OnEraseItemObserver mOnEraseItemObserver = new OnEraseItemObserver();
	/**
	 * Both find observers store the text for next time. This one starts SearchActivity, while the
	 * find-again observer re-filters the current list in place.
	 */
	private final InputDialog.OnInputDialogResult mFindDialogObserver = new InputDialog.OnInputDialogResult() {
		public void onInputDialogResult(String aValue, boolean aUserAction) {
			if (aUserAction && aValue != null) {
				storeFindText(aValue);
				cmdFind(aValue);
			}
		}
	};
	private final InputDialog.OnInputDialogResult mFindAgainDialogObserver = new InputDialog.OnInputDialogResult() {
		public void onInputDialogResult(String aValue, boolean aUserAction) {
			if (aUserAction && aValue != null) {
				storeFindText(aValue);
				cmdFindAgain(aValue);
			}
		}
	};
	/**
	 * Empties the trash only when the user pressed OK.
	 */
	private final OkCancelDialog.OnOkCancelDialogResult mEmptyTrashFolderObserver = new OkCancelDialog.OnOkCancelDialogResult() {

		public void onOkCancelDialogResult(boolean aOkPressed, boolean aUserAction) {
			if (aUserAction && aOkPressed) {
				cmdClearTrashFolder();
			}
		}
	};

	/**
	 * Item picked for a move. It is set before SelectFolderActivity is started with request code 1
	 * and is read in performMove when the chosen folder id comes back.
	 */
	private int mMoveItemId;

	/**
	 * When the model allows a new card, template selection starts with request code 3.
	 * onActivityResult then hands the returned id to editNewCard. Otherwise the trial dialog is
	 * shown.
	 */
	private void cmdNewCard() {
		if(Model.getInstance().canCreateCardOrTemplate(this))
		{
			Intent intent = new Intent(this, SelectTemplateActivity.class);
			startActivityForResult(intent, 3);
		}
		else
		{
			showTrialDialog(this);
		}
	}

	/**
	 * Opens the card editor with id -1 instead of an existing card id, subject to the same
	 * creation check as cmdNewCard.
	 */
	private void cmdNewTemplate() {
		if(Model.getInstance().canCreateCardOrTemplate(this))
		{
			cmdEdit(-1);
		}
		else
		{
			showTrialDialog(this);
		}
	}

	private void cmdNewFolder() {
		showDialog(FOLDER_NAME_INPUT_DIALOG);
	}

	/**
	 * The id goes into the observer first, so that onPrepareDialog can prefill the current name
	 * and the result callback renames that same item.
	 */
	private void cmdRenameItem(int aItemId) {
		mOnRenameItemObserver.setItemId(aItemId);
		showDialog(FOLDER_RENAME_INPUT_DIALOG);
	}

	/**
	 * Dispatches on the runtime type of the item. Folders open in ExplorerActivity, and graphical
	 * and plain cards go to openGraphicalCard or openCard. An item of none of these types is
	 * ignored.
	 */
	private void cmdOpenItem(MItem item) {
		if (item instanceof MFolder) {
			MItem folder = item;
			openFolder(folder.Id());
		}
		else if (item instanceof MGraphicalCard) {
			MItem graphicalCard = item;
			openGraphicalCard(graphicalCard.Id());
		}
		else if (item instanceof MCard) {
			MItem card = item;
			openCard(card.Id());
		}
	}

	/**
	 * Plain cards open the same way as graphical cards unless a subclass overrides this.
	 */
	protected void openCard(int cardId) {
		openGraphicalCard(cardId);
	}

	/**
	 * The current adapter is unbound before the new ExplorerActivity starts for the folder. This
	 * activity then finishes, so browsing into a folder replaces the screen instead of stacking
	 * another one.
	 */
	protected void openFolder(int folderId) {
		((ExplorerAdapter)getAdapter()).unBind();
		
		Intent intent = new Intent(this, ExplorerActivity.class)
			.putExtra(FOLDER_ID_TAG, folderId);
		startActivityForResult(intent, 0);
		finish();
	}

	protected void openGraphicalCard(int graphicalCardId) {
		Intent intent = new Intent(this, CardActivity.class)
			.putExtra("com.alnetra.handysafe.cardactivity.cardid", graphicalCardId);
		startActivity(intent);
	}

	/**
	 * Picks between erasing and moving to trash. An item already under the trash folder gets the
	 * erase confirmation, and any other item gets the delete confirmation. If the session or the
	 * descendant check throws, isInTrash stays false and the delete confirmation is shown.
	 */
	private void cmdDeleteItem(int aItemId) {
		boolean isInTrash = false;
		
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			isInTrash = ModelUtils.IsDescendantL(s, ModelDef.KSyncUidTrashFolder, aItemId);
		} catch (IOException e) {
			
		} finally {
			if (s != null) {
				s.close();
			}
		}
		if (isInTrash) {
			mOnEraseItemObserver.setItemId(aItemId);
			showDialog(FOLDER_ERASE_DIALOG);
		}
		else {
			mOnDeleteItemObserver.setItemId(aItemId);
			showDialog(FOLDER_DELETE_DIALOG);
		}
	}

	/**
	 * For the trash folder itself, all of its direct children are restored. Any other id is
	 * restored on its own through the TrashManager.
	 */
	private void cmdRestore(int id) {
		if (id == ModelDef.KSyncUidTrashFolder) {
			cmdRestoreTrashFolder();
		}
		else {
			Model.Session s = null;
			try {
				s = Model.getInstance().SessionL(this);
				getTrashManager().restoreItem(id, s);
			} catch (IOException e) {
				Toast.makeText(this, "Failed to restore item", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} finally {
				if (s != null) {
					s.close();
				}
			}
		}
	}

	/**
	 * Erases the direct subfolders first and then the direct cards of the trash folder, using
	 * collections read before any erase. Each doEraseItem opens its own session while this one
	 * stays open. The trash manager is reset in finally, even when a step failed.
	 */
	private void cmdClearTrashFolder() {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			MFolder trash = (MFolder)s.OpenItemL(ModelDef.KSyncUidTrashFolder);
			ItemCollection folders = trash.GetSubfoldersL(s);
			ItemCollection cards = trash.GetCardsL(s);
			for (ItemCollection.TIterator it = folders.Iterator(); !it.IsDone(); it.Next()) {
				doEraseItem(it.CurrentId());
			}
			for (ItemCollection.TIterator it = cards.Iterator(); !it.IsDone(); it.Next()) {
				doEraseItem(it.CurrentId());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			getTrashManager().reset();
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Restores every direct subfolder and card of the trash folder through one shared session. The
	 * first IOException stops the loop and shows a toast, leaving any remaining items in the
	 * trash.
	 */
	private void cmdRestoreTrashFolder() {
		Model.Session s = null;
		try {
			TrashManager tm = getTrashManager();
			s = Model.getInstance().SessionL(this);
			MFolder trash = (MFolder)s.OpenItemL(ModelDef.KSyncUidTrashFolder);
			ItemCollection folders = trash.GetSubfoldersL(s);
			ItemCollection cards = trash.GetCardsL(s);
			for (ItemCollection.TIterator it = folders.Iterator(); !it.IsDone(); it.Next()) {
				tm.restoreItem(it.CurrentId(), s);
			}
			for (ItemCollection.TIterator it = cards.Iterator(); !it.IsDone(); it.Next()) {
				tm.restoreItem(it.CurrentId(), s);
			}
		} catch (IOException e) {
			Toast.makeText(this, "Failed to restore items", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * The first argument is the id of the item to move, since performMove passes mMoveItemId here.
	 */
	private void cmdMoveItem(int currentFolderId, int aDestination) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			doMoveItem(s, currentFolderId, aDestination, true);
		} catch (IOException e) {
			Toast.makeText(this, "Failed to move item", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Starts SearchActivity on the search-result folder with request code 2. Its result is a
	 * folder id to open, or -1 for none.
	 */
	protected void cmdFind(String aValue) {
		Intent intent = new Intent(this, SearchActivity.class)
			.putExtra(FOLDER_ID_TAG, ModelDef.KSyncUidSearchResultFolder)
			.putExtra("com.alnetra.gridactivity.searchpattern", aValue);
		startActivityForResult(intent, 2);
	}

	/**
	 * Stays on this screen and swaps the list's adapter for a SearchAdapter over the pattern. The
	 * subclass layout must contain R.id.listView.
	 */
	protected void cmdFindAgain(String aValue) {
		ListView lv = (ListView)findViewById(R.id.listView);
		lv.setAdapter(new SearchAdapter(aValue, this));
		lv.invalidate();
	}

	private void cmdEdit(int id)
	{
		Intent intent = new Intent(this, EditCardActivity.class)
			.putExtra("com.alnetra.editcardactivity.card_id", id);
		startActivity(intent);
	}
	
	/**
	 * The new folder goes under the folder this screen shows. The cast requires that id to name an
	 * MFolder.
	 */
	protected void doCmdNewFolder(String aValue) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			MFolder parentFolder = (MFolder)s.OpenItemL(getCurrentFolderId());
			MItem folder = parentFolder.CreateFolderL(Model.getInstance(), aValue);
			folder.SaveL(s);
		} catch (IOException e) {
			Toast.makeText(this, "Failed to create folder", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	protected void doCmdRenameItem(String aValue, int aItemId) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			MItem item = s.OpenItemL(aItemId);
			item.SetNameL(aValue);
			item.SaveL(s);
		} catch (IOException e) {
			Toast.makeText(this, "Failed to rename item", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * The trash folder is ensured first because doMoveItem reparents the item into it. The move
	 * then records the item's old parent with the trash manager.
	 */
	protected void doDeleteItem(int aItemId) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			Model.EnsureTrashFolderL(s, this);
			doMoveItem(s, aItemId, ModelDef.KSyncUidTrashFolder, true);
		} catch (IOException e) {
			Toast.makeText(this, "Failed to delete item", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * The item is removed from the model before its trash record is dropped. If removal throws,
	 * the record stays.
	 */
	protected void doEraseItem(int aItemId) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			s.RemoveItemL(s.OpenItemL(aItemId));
			getTrashManager().eraseItem(aItemId);
		} catch (IOException e) {
			Toast.makeText(this, "Failed to erase item", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Does nothing when the destination is the item itself or lies under it, as judged by
	 * IsDescendantL. With aMove true, it also does nothing when the item is already in the
	 * destination. Moving into trash records the old parent, for example card 7 moving from folder
	 * 5 gives putItem(7, 5). Moving out of trash drops the record. With aMove false, the item is
	 * saved as a new item and its children are recursed into that copy's id. Every caller in this
	 * class passes true.
	 */
	private void doMoveItem(Model.Session s, int aItemId, int aDestination, boolean aMove) throws IOException {
		if (!ModelUtils.IsDescendantL(s, aItemId, aDestination)) {
			MItem item = s.OpenItemL(aItemId);
			if (aMove && item.ParentId() == aDestination) {
				return;
			}
			int oldParent = item.ParentId();
			item.SetParentId(aDestination);
			if (aMove) {
				item.SaveL(s);
			}
			else {
				item.SaveAsL(s, -1);
			}
			if (aDestination == ModelDef.KSyncUidTrashFolder) {
				getTrashManager().putItem(aItemId, oldParent);
			}
			else {
				if (oldParent == ModelDef.KSyncUidTrashFolder) {
					getTrashManager().eraseItem(aItemId);
				}
			}
			if (!aMove) {
				MItem src = s.OpenItemL(aItemId);
				ItemCollection kids = src.GetChildrenL(s);
				for (ItemCollection.TIterator it = kids.Iterator(); !it.IsDone(); it.Next()) {
					doMoveItem(s, it.CurrentId(), item.Id(), aMove);
				}
			}
		}
	}

	protected abstract AdapterView<?> getAdapterView();

	protected abstract ListAdapter getAdapter();

	/**
	 * Returns 0 when the intent carries no folder id.
	 */
	protected int getCurrentFolderId() {
		return getIntent().getIntExtra(FOLDER_ID_TAG, 0);
	}

	/**
	 * Request codes are 0 from openFolder, which refreshes the list, and 1 from
	 * SelectFolderActivity, which finishes a move. Code 2 comes from SearchActivity and opens the
	 * returned folder, and code 3 comes from template selection and edits a new card. Result codes
	 * carry ids here, so -1 (the same value as Activity.RESULT_OK) means nothing was chosen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: 
			ExplorerAdapter adapter = (ExplorerAdapter)getAdapter();
			adapter.updateContent();
			break;
		case 1:
			performMove(resultCode);
			break;
		case 2:
			if (resultCode != -1) {
				openFolder(resultCode);
			}
			break;
		case 3:
			if (resultCode != -1) {
				editNewCard(resultCode);
			}
			break;
		}
	}

	/**
	 * Opens the editor in create mode with the id returned by template selection, filing the new
	 * card under the current folder.
	 */
	private void editNewCard(int cardId) {
		Intent intent = new Intent(this, EditCardActivity.class)
			.putExtra("com.alnetra.editcardactivity.card_id", cardId)
			.putExtra("com.alnetra.editcardactivity.createnew", true)
			.putExtra("com.alnetra.editcardactivity.parentfolderid", getCurrentFolderId());
		startActivity(intent);
	}

	/**
	 * A destination rejected by ValidateFolderAsDestinationL shows the cannot-move error instead
	 * of moving.
	 */
	private void performMove(int resultCode) {
		if (resultCode == -1) {
			return;
		}
		if (!ModelUtils.ValidateFolderAsDestinationL(mMoveItemId, resultCode, this)) {
			showDialog(CANT_MOVE_DIALOG);
		}
		else {
			cmdMoveItem(mMoveItemId, resultCode);
		}
	}

	/**
	 * Restores each observer's target id, so a dialog shown again after recreation still acts on
	 * the same item.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mOnRenameItemObserver.onRestoreInstanceState(savedInstanceState);
		mOnDeleteItemObserver.onRestoreInstanceState(savedInstanceState);
		mOnEraseItemObserver.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each observer writes its id under its own key, so all three fit in one Bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mOnRenameItemObserver.onSaveInstanceState(outState);
		mOnDeleteItemObserver.onSaveInstanceState(outState);
		mOnEraseItemObserver.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The ids below match the cases in onOptionsItemSelected, and onPrepareOptionsMenu uses the
		// same ids as group ids.
		SubMenu sm = menu.addSubMenu(Commands.CMD_NEW, Commands.CMD_NEW, Commands.CMD_NEW, R.string.txt_new_menu).setIcon(android.R.drawable.ic_menu_add);
		add(sm, Commands.CMD_NEW_CARD, R.string.txt_card_command);
		add(sm, Commands.CMD_NEW_TEMPLATE, R.string.txt_template_command);
		add(sm, Commands.CMD_NEW_FOLDER, R.string.txt_folder_command);
		add(menu, Commands.CMD_FIND, R.string.txt_find_command).setIcon(android.R.drawable.ic_menu_search);
		add(menu, Commands.CMD_CLEAR, R.string.txt_empty_command).setIcon(android.R.drawable.ic_menu_delete);
		add(menu, Commands.CMD_RESTORE, R.string.txt_restore_command).setIcon(android.R.drawable.ic_menu_revert);
		add(menu, Commands.CMD_RESTORE_ALL, R.string.txt_restore_all_command).setIcon(android.R.drawable.ic_menu_revert);
		add(menu, Commands.CMD_FIND_AGAIN, R.string.txt_find_again_command).setIcon(android.R.drawable.ic_menu_search);
		// The folder policy for the current folder runs after every item is added, so it can
		// adjust any of them.
		FolderPolicyFactory.getPolicy(getCurrentFolderId()).onCreateOptionsMenu(menu, this);
		
		return true;
	}

	/**
	 * All editing groups follow the mount state. While mounted, empty, restore and restore-all are
	 * also disabled when the list is empty, for example a mounted folder with 0 items disables all
	 * three.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean sdcardMounted = Model.isSdcardMounted();
		updateOptionsMenuBySdcard(menu, sdcardMounted);
		if(sdcardMounted) {
			ListAdapter adapter = getAdapter();
			boolean isEmpty = false;
			if (adapter.getCount() == 0) {
				isEmpty = true;
			}
			menu.setGroupEnabled(Commands.CMD_CLEAR, !isEmpty);
			menu.setGroupEnabled(Commands.CMD_RESTORE, !isEmpty);
			menu.setGroupEnabled(Commands.CMD_RESTORE_ALL, !isEmpty);
		}
		return true;
	}

	private void updateOptionsMenuBySdcard(Menu menu, boolean mountstate) {
		menu.setGroupEnabled(Commands.CMD_NEW, mountstate);
		menu.setGroupEnabled(Commands.CMD_EDIT, mountstate);
		menu.setGroupEnabled(Commands.CMD_RENAME, mountstate);
		menu.setGroupEnabled(Commands.CMD_DELETE, mountstate);
		menu.setGroupEnabled(Commands.CMD_CLEAR, mountstate);
		menu.setGroupEnabled(Commands.CMD_RESTORE, mountstate);
		menu.setGroupEnabled(Commands.CMD_RESTORE_ALL, mountstate);
		menu.setGroupEnabled(Commands.CMD_MOVE_TO_FOLDER, mountstate);
	}

	/**
	 * Rename, delete and move here act on the folder this screen shows, not on a list item.
	 * Restore and restore-all both restore the whole trash folder.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed; 
		switch (item.getItemId()) { 
			
		case Commands.CMD_NEW_CARD:
			cmdNewCard();
			processed = true;
			break;
		case Commands.CMD_NEW_TEMPLATE:
			cmdNewTemplate();
			processed = true;
			break;
		case Commands.CMD_NEW_FOLDER:
			cmdNewFolder();
			processed = true;
			break;
		case Commands.CMD_RESTORE:
		case Commands.CMD_RESTORE_ALL:
			cmdRestoreTrashFolder();
			processed = true;
			break;
		case Commands.CMD_RENAME:
			cmdRenameItem(getCurrentFolderId());
			processed = true;
			break;
		case Commands.CMD_DELETE:
			cmdDeleteItem(getCurrentFolderId());
			processed = true;
			break;
		case Commands.CMD_FIND:
			showDialog(FIND_DIALOG);
			processed = true;
			break;
		case Commands.CMD_FIND_AGAIN:
			showDialog(FIND_AGAIN_DIALOG);
			processed = true;
			break;
		case Commands.CMD_MOVE_TO_FOLDER:
			// Stores the current folder as the item to move, read again when request code 1
			// returns.
			mMoveItemId = getCurrentFolderId();
			startActivityForResult(new Intent(this, SelectFolderActivity.class), 1);
			processed = true;
			break;
		case Commands.CMD_CLEAR:
			showDialog(EMPTY_TRASH_FOLDER);
			processed = true;
			break;
		default: 
			processed = super.onOptionsItemSelected(item); 
			break; 
		}
		return processed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MItem item = getItem(menuInfo);
		menu.setHeaderTitle(item.Name());
		add(menu, Commands.CMD_OPEN, R.string.txt_open_command);
		add(menu, Commands.CMD_EDIT, R.string.txt_edit_command);
		add(menu, Commands.CMD_RENAME, R.string.txt_rename_command);
		add(menu, Commands.CMD_DELETE, R.string.txt_delete_command);
		add(menu, Commands.CMD_MOVE_TO_FOLDER, R.string.txt_move_to_folder_command);
		add(menu, Commands.CMD_CLEAR, R.string.txt_empty_command);
		add(menu, Commands.CMD_RESTORE, R.string.txt_restore_command);
		add(menu, Commands.CMD_RESTORE_ALL, R.string.txt_restore_all_command);
		add(menu, Commands.CMD_LOCATE, R.string.txt_locate_command);
		
		// Every group except open is hidden while the card is unmounted, and the folder policy is
		// consulted only while it is mounted. The locate group is set last, so it shows only
		// inside SearchActivity regardless of the policy.
		boolean sdcardMounted = Model.isSdcardMounted();
		updateContextMenuBySdcardMount(menu, sdcardMounted);
		if (sdcardMounted) {
			FolderPolicyFactory.getPolicy(getCurrentFolderId()).onCreateContextMenu(menu, item.Id(), item instanceof MFolder, this);
		}
		menu.setGroupVisible(Commands.CMD_LOCATE, this instanceof SearchActivity);
	}

	private void updateContextMenuBySdcardMount(ContextMenu menu, boolean sdcardMounted) {
		menu.setGroupVisible(Commands.CMD_EDIT, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_RENAME, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_DELETE, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_MOVE_TO_FOLDER, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_CLEAR, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_RESTORE, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_RESTORE_ALL, sdcardMounted);
	}

	/**
	 * The cast requires the context menu to come from an AdapterView. The position indexes the
	 * subclass's adapter.
	 */
	private MItem getItem(ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		MItem item = (MItem)getAdapter().getItem(info.position);
		return item;
	}

	/**
	 * Context commands act on the long-pressed list item. Restore of the trash folder itself
	 * restores all of its children.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) { 
			case Commands.CMD_OPEN:
				cmdOpenItem(getItem(item.getMenuInfo()));
				processed = true;
				break;
			case Commands.CMD_EDIT:
				cmdEdit(getItem(item.getMenuInfo()).Id());
				processed = true;
				break;
			case Commands.CMD_RENAME:
				cmdRenameItem(getItem(item.getMenuInfo()).Id());
				processed = true;
				break;
			case Commands.CMD_DELETE:
				cmdDeleteItem(getItem(item.getMenuInfo()).Id());
				processed = true;
				break;
			case Commands.CMD_MOVE_TO_FOLDER:
				mMoveItemId = getItem(item.getMenuInfo()).Id();
				startActivityForResult(new Intent(this, SelectFolderActivity.class), 1);
				processed = true;
				break;
			case Commands.CMD_CLEAR:
				showDialog(EMPTY_TRASH_FOLDER);
				processed = true;
				break;
			case Commands.CMD_RESTORE:
			case Commands.CMD_RESTORE_ALL:
				cmdRestore(getItem(item.getMenuInfo()).Id());
				processed = true;
				break;
			case Commands.CMD_LOCATE:
				// Returns the item's parent folder id as the result code. The caller that started
				// SearchActivity with request code 2 then opens that folder.
				setResult(getItem(item.getMenuInfo()).ParentId());
				finish();
				processed = true;
				break;
			default:
				processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	/**
	 * Android calls this once per id. The observer bound here is reused each time the dialog is
	 * shown again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case FOLDER_NAME_INPUT_DIALOG:
				dialog = InputDialog.create(this, R.string.txt_folder_name_prompt, 0, mOnNewFolderObserver);
				break;
			case FOLDER_RENAME_INPUT_DIALOG:
				dialog = InputDialog.create(this, R.string.txt_rename_prompt, 0, mOnRenameItemObserver);
				break;
			case FOLDER_DELETE_DIALOG:
				dialog = OkCancelDialog.create(this, R.string.txt_attention_title, 
						R.string.txt_delete_query, mOnDeleteItemObserver);
				break;
			case FOLDER_ERASE_DIALOG:
				dialog = OkCancelDialog.create(this, R.string.txt_attention_title, 
						R.string.txt_erase_query, mOnEraseItemObserver);
				break;
			case CANT_MOVE_DIALOG:
				dialog = ErrorDialog.create(this, R.string.txt_error_title, R.string.txt_cannot_move_message, null);
				break;
			case FIND_DIALOG:
				dialog = InputDialog.create(this, R.string.txt_find_prompt, 0, mFindDialogObserver);
				break;
			case FIND_AGAIN_DIALOG:
				dialog = InputDialog.create(this, R.string.txt_find_prompt, 0, mFindAgainDialogObserver);
				break;
			case EMPTY_TRASH_FOLDER:
				dialog = OkCancelDialog.create(this, getString(R.string.txt_attention_title), 
						getEmptyTrashFolderQuery(), mEmptyTrashFolderObserver);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every show. The rename box is filled with the target item's current name, and both
	 * find boxes get the stored search text, which is empty the first time. The whole text is
	 * selected so that typing replaces it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case FOLDER_RENAME_INPUT_DIALOG:
				Model.Session s = null;
				try
				{
					s = Model.getInstance().SessionL(this);
					String name = s.OpenItemL(mOnRenameItemObserver.getItemId()).Name();
					EditText e = (EditText)dialog.findViewById(R.id.InputDialogEdit);
					e.setText(name);
					e.setSelection(0, name.length());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (s != null)
					{
						s.close();
					}
				}
				break;
			case FIND_DIALOG:
			case FIND_AGAIN_DIALOG:
				String text = getStoredFindText();
				EditText e = (EditText)dialog.findViewById(R.id.InputDialogEdit);
				e.setText(text);
				e.setSelection(0, text.length());
				break;
		}
	}

	private String getStoredFindText() {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(SETTINGS, 0);
		return prefs.getString(FIND_TEXT_KEY, "");
	}
	
	private void storeFindText(String text) {
		SharedPreferences prefs = getSharedPreferences(SETTINGS, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(FIND_TEXT_KEY, text);
		// commit writes synchronously, so the text is stored before the search starts.
		e.commit();
	}

	/**
	 * Builds the confirmation text as the empty command label, a space, the deleted-items folder
	 * name and a question mark.
	 */
	private String getEmptyTrashFolderQuery() {
		StringBuilder sb = new StringBuilder(getString(R.string.txt_empty_command)).append(" ");
		sb.append(getString(R.string.txt_deleted_items_folder_name)).append("?");
		return sb.toString();
	}

	/**
	 * Only the first Delete key press (repeat count 0) with a selected item starts deletion, and a
	 * held key does not repeat it. Every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event != null && keyCode == KeyEvent.KEYCODE_DEL && event.getRepeatCount() == 0) {
			Object item = getAdapterView().getSelectedItem();
			if (item != null) {
				cmdDeleteItem(((MItem)item).Id());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the id of the item a pending dialog targets and persists it through the key the
	 * subclass supplies. A missing key restores 0.
	 */
	private abstract class AbstractDialogObserver {

		private int itemId;

		public void setItemId(int aItemId) {
			this.itemId = aItemId;
		}

		public int getItemId() {
			return itemId;
		}

		public void onRestoreInstanceState(Bundle savedInstanceState) {
			itemId = savedInstanceState.getInt(getKey(), 0);
		}

		public void onSaveInstanceState(Bundle outState) {
			outState.putInt(getKey(), getItemId());
		}

		protected abstract String getKey();

	}

	/**
	 * Renames the stored item with the entered text when the user confirmed.
	 */
	private final class OnRenameItemObserver extends AbstractDialogObserver implements InputDialog.OnInputDialogResult {

		private final static String KEY = "com.alnetra.OnRenameItemObserver";
		
		public void onInputDialogResult(String aValue, boolean aUserAction) {
			if (aUserAction && aValue != null) {
				doCmdRenameItem(aValue, getItemId());
			}
		}
		protected String getKey() {
			return KEY;
		}
	}

	/**
	 * Moves the stored item to trash after the user presses OK.
	 */
	private final class OnDeleteItemObserver extends AbstractDialogObserver implements OkCancelDialog.OnOkCancelDialogResult {

		private final static String KEY = "com.alnetra.OnDeleteItemObserver";

		public void onOkCancelDialogResult(boolean aOkPressed, boolean aUserAction) {
			if (aUserAction && aOkPressed) {
				doDeleteItem(getItemId());
			}
		}

		protected String getKey() {
			return KEY;
		}

	}

	/**
	 * Permanently removes the stored item after the user presses OK.
	 */
	private final class OnEraseItemObserver extends AbstractDialogObserver implements OkCancelDialog.OnOkCancelDialogResult {

		private final static String KEY = "com.alnetra.OnEraseItemObserver";

		public void onOkCancelDialogResult(boolean aOkPressed, boolean aUserAction) {
			if (aUserAction && aOkPressed) {
				doEraseItem(getItemId());
			}
		}
		
		protected String getKey() {
			return KEY;
		}

	}

}
