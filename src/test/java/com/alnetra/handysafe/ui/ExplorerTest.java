/*
 * Drives the folder browser under Robolectric and checks the titles and item names that its
 * screens show. It uses AppTestBase helpers such as menu, answer, tap, next, names and
 * contextItem. Each test starts from a new database whose root holds the initial folders.
 * newFolder and open return the screen to continue with, so calls nest from the inside out. Moves
 * go through SelectFolderActivity, and returnResult hands its result back to the explorer, which
 * performs the move.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnetra.handysafe.R;

import org.junit.Test;

/** Browsing folders and the folder commands: new, rename, move, delete. */
public class ExplorerTest extends AppTestBase {

	/**
	 * Adds a folder to the explorer's current folder through options item 103 and the input
	 * dialog. It returns the same screen so that calls can nest.
	 */
	private static ExplorerActivity newFolder(ExplorerActivity aExplorer, String aName) {
		menu(aExplorer, 103);
		answer(R.id.InputDialogEdit, aName);
		return aExplorer;
	}

	/**
	 * Opening a folder replaces the screen. The tapped explorer must be finishing, and the newly
	 * started explorer for the child folder is returned.
	 */
	private static ExplorerActivity open(ExplorerActivity aExplorer, String aName) {
		tap(aExplorer, aName);
		assertTrue(aExplorer.isFinishing());
		return next(aExplorer, ExplorerActivity.class);
	}

	@Test
	public void browseFoldersAndBackGoesUp() {
		ExplorerActivity root = newFolder(createDatabase(), "Work");
		// A new folder sorts among the initial ones: "Work" lands between "Personal" and "Web
		// mail", and the templates folder stays last.
		assertArrayEquals(new String[] {"Personal", "Work", "Web mail", "Templates"}, names(root));
		ExplorerActivity work = newFolder(open(root, "Work"), "Bank");
		assertEquals("/Work", work.getTitle().toString());
		ExplorerActivity bank = open(work, "Bank");
		assertEquals("/Work/Bank", bank.getTitle().toString());
		bank.onBackPressed();
		ExplorerActivity up = next(bank, ExplorerActivity.class);
		assertEquals("/Work", up.getTitle().toString());
		assertArrayEquals(new String[] {"Bank"}, names(up));
		// a folder that can't be read: Back closes its screen
		ExplorerActivity gone = start(ExplorerActivity.class, new Intent().putExtra(ItemActivity.FOLDER_ID_TAG, 12345));
		gone.onBackPressed();
		assertTrue(gone.isFinishing());
	}

	@Test
	public void listAppearanceShowsTheSameItems() {
		ExplorerActivity root = createDatabase();
		ListAdapter grid = root.getAdapter();
		// Writing the preference to the live screen's preferences is enough, with no restart: the
		// assertion below shows the adapter view switching to a ListView.
		root.getSharedPreferences("com.alnetra.handysafe_preferences", 0).edit().putString("appearence", "list").commit();
		assertTrue(root.getAdapterView() instanceof ListView);
		// "Work" does not exist yet here, so the list shows the same three root items as the grid
		// did.
		assertArrayEquals(new String[] {"Personal", "Web mail", "Templates"}, names(root));
		// the replaced grid, and the list once its screen is destroyed (as by a rotation), stop
		// following the model
		ListAdapter list = root.getAdapter();
		destroy(root);
		newFolder(start(ExplorerActivity.class, new Intent()), "Work");
		// The folder is created from a fresh screen, yet both older adapters report zero rows
		// instead of picking up the change.
		assertEquals(0, grid.getCount());
		assertEquals(0, list.getCount());
	}

	@Test
	public void renameMoveAndDeleteAFolder() throws Exception {
		ExplorerActivity root = newFolder(newFolder(createDatabase(), "Work"), "Home");
		// Context item 7 opens the rename dialog, which is prefilled with the folder's current
		// name.
		root.onContextItemSelected(contextItem(7, position(root, "Work")));
		EditText edit = (EditText) latestDialog().findViewById(R.id.InputDialogEdit);
		assertEquals("Work", edit.getText().toString());
		answer(R.id.InputDialogEdit, "Job");
		// Move "Job" into "Home" through the folder picker: tap Home, then confirm it
		root.onContextItemSelected(contextItem(12, position(root, "Job")));
		SelectFolderActivity picker = next(root, SelectFolderActivity.class);
		pick(picker, "Home");
		pick(picker, "Home");
		assertTrue(picker.isFinishing());
		// returnResult delivers the picker's choice to root, which performs the move. "Job" then
		// leaves the root listing.
		returnResult(root, picker);
		assertArrayEquals(new String[] {"Home", "Personal", "Web mail", "Templates"}, names(root));
		// Delete "Home" (with Job inside): it goes to the trash
		root.onContextItemSelected(contextItem(8, position(root, "Home")));
		// The positive button confirms the delete. "Deleted Items" then appears at the end of the
		// root listing.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"Personal", "Web mail", "Templates", "Deleted Items"}, names(root));
		ExplorerActivity trash = open(root, "Deleted Items");
		// The trash lists only the deleted folder itself, and "Job" stays nested under it.
		assertArrayEquals(new String[] {"Home"}, names(trash));
	}

	@Test
	public void folderCannotMoveIntoItsOwnChild() throws Exception {
		// Builds /Work/Bank and then goes back to the root.
		ExplorerActivity work = newFolder(open(newFolder(createDatabase(), "Work"), "Work"), "Bank");
		work.onBackPressed();
		ExplorerActivity root = next(work, ExplorerActivity.class);
		root.onContextItemSelected(contextItem(12, position(root, "Work")));
		SelectFolderActivity picker = next(root, SelectFolderActivity.class);
		// Opens Work, then opens Bank, then taps Bank again to choose it. The chosen target is
		// therefore inside the folder being moved.
		pick(picker, "Work");
		pick(picker, "Bank");
		pick(picker, "Bank");
		returnResult(root, picker);
		// The explorer refuses the move with a message dialog, and the root listing stays as it
		// was.
		assertEquals(root.getString(R.string.txt_cannot_move_message), shadowOf(latestDialog()).getMessage());
		assertArrayEquals(new String[] {"Personal", "Work", "Web mail", "Templates"}, names(root));
	}

	/** Taps the picker's row named aName: a folder opens, the current folder is chosen. */
	private static void pick(SelectFolderActivity aPicker, String aName) {
		ListView list = aPicker.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows with a null item are skipped, so only MItem rows can match by name.
			if (item != null && ((com.alnetra.handysafe.model.MItem) item).Name().equals(aName)) {
				// idle runs the work queued by the click before the caller asserts anything.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Fails here with the row's name, rather than letting a later assertion fail for an
		// unclear reason.
		throw new AssertionError("no row " + aName);
	}
}
