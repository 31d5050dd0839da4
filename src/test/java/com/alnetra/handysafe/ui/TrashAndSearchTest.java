/*
 * Tests the trash folder's commands and Find by driving ExplorerActivity and SearchActivity
 * through AppTestBase's helpers. Each test starts from createDatabase, fires context and options
 * menu commands by numeric id, confirms dialogs with their positive button, and checks the listed
 * names after each step. Activities are followed with next(), so calls must come in order: a
 * dialog is answered before the next command, and each back press yields a new activity that must
 * be fetched again.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.alnetra.handysafe.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The trash folder's commands and Find. */
public class TrashAndSearchTest extends AppTestBase {

	/**
	 * Looks up each row's position afresh, because every confirmed deletion removes a row and
	 * shifts the rows below it. Then it opens "Deleted Items" and returns the activity that tap
	 * started.
	 */
	private static ExplorerActivity deleteAll(ExplorerActivity aRoot, String... aNames) {
		for (String name : aNames) {
			aRoot.onContextItemSelected(contextItem(8, position(aRoot, name)));
			click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		}
		tap(aRoot, "Deleted Items");
		return next(aRoot, ExplorerActivity.class);
	}

	@Test
	public void restoreEraseAndEmptyTrash() throws Exception {
		ExplorerActivity root = createDatabase();
		// Taken before deletion, because once the card is erased its name appears in no list, so
		// the check at the end must go to the model by id.
		int mail = CardTest.idOf(root, "Web mail");
		ExplorerActivity trash = deleteAll(root, "Web mail", "Personal");
		assertArrayEquals(new String[] {"Personal", "Web mail"}, names(trash));
		// items in the trash are not opened by a tap, and Delete there erases
		tap(trash, "Web mail");
		// A null started activity shows that tapping a trashed item opened nothing.
		assertEquals(null, shadowOf(trash).getNextStartedActivity());
		trash.onContextItemSelected(contextItem(8, position(trash, "Web mail")));
		assertEquals(trash.getString(R.string.txt_erase_query), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"Personal"}, names(trash));
		assertFalse(exists(trash, mail));
		// After command 10 on the last remaining entry, the trash list must be empty.
		trash.onContextItemSelected(contextItem(10, position(trash, "Personal")));
		assertEquals(0, names(trash).length);
		trash.onBackPressed();
		root = next(trash, ExplorerActivity.class);
		ExplorerActivity again = deleteAll(root, "Personal");
		// "Personal" was deleted again so that command 9 has something to act on.
		menu(again, 9);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, names(again).length);
		again.onBackPressed();
		// Only the two fixed folders remain at the root, so both deleted items are gone.
		assertArrayEquals(new String[] {"Templates", "Deleted Items"}, names(next(again, ExplorerActivity.class)));
		// After the trash is emptied, there must be nothing left to undo.
		assertFalse(App.getInstance(root).getTrashManager().canUndo());
	}

	@Test
	public void restoreAllAndRestoringIntoATrashedFolder() throws Exception {
		ExplorerActivity root = createDatabase();
		ExplorerActivity personal = next(CardTest.tapped(root, "Personal"), ExplorerActivity.class);
		personal.onContextItemSelected(contextItem(8, position(personal, "Bank account")));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		personal.onBackPressed();
		root = next(personal, ExplorerActivity.class);
		ExplorerActivity trash = deleteAll(root, "Personal", "Web mail");
		// the card's folder went to the trash after it: restoring the card brings the folder back too
		trash.onContextItemSelected(contextItem(10, position(trash, "Bank account")));
		assertArrayEquals(new String[] {"Web mail"}, names(trash));
		// Command 11 clears the one entry that is left, and the root then shows both items back in
		// place.
		menu(trash, 11);
		assertEquals(0, names(trash).length);
		trash.onBackPressed();
		root = next(trash, ExplorerActivity.class);
		assertArrayEquals(new String[] {"Personal", "Web mail", "Templates", "Deleted Items"}, names(root));
		tap(root, "Personal");
		assertArrayEquals(new String[] {"Bank account"}, names(next(root, ExplorerActivity.class)));
	}

	@Test
	public void findListsMatchesOpensAndLocates() throws Exception {
		ExplorerActivity root = createDatabase();
		menu(root, 15);
		// The pattern is in upper case, yet the matches shown below are in lower case, so this
		// checks that matching ignores case.
		answer(R.id.InputDialogEdit, "EXAMPLE");
		SearchActivity search = next(root, SearchActivity.class);
		// "Example Bank" (a value of Bank account) and "www.example.com" (of Web mail); nothing else
		assertArrayEquals(new String[] {"Bank account", "Web mail"}, names(search));
		tap(search, "Web mail");
		CardActivity card = next(search, CardActivity.class);
		assertEquals("Web mail", card.getTitle().toString());
		search.onContextItemSelected(contextItem(6, position(search, "Bank account")));
		assertTrue(search.isFinishing());
		// Passing the finishing search's result back to the root makes it open the folder of "Bank
		// account".
		returnResult(root, search);
		ExplorerActivity folder = next(root, ExplorerActivity.class);
		assertEquals("/Personal", folder.getTitle().toString());
		// Find again in the results swaps the list
		search = start(SearchActivity.class, new Intent().putExtra(ItemActivity.FOLDER_ID_TAG, 101)
				.putExtra(SearchActivity.SEARCH_PATTERN, "mail"));
		assertArrayEquals(new String[] {"Web mail"}, names(search));
		menu(search, 5);
		// The dialog is prefilled with the earlier pattern "EXAMPLE", not with the "mail" this
		// search was started with.
		assertEquals("EXAMPLE", ((android.widget.EditText) latestDialog().findViewById(R.id.InputDialogEdit)).getText().toString());
		answer(R.id.InputDialogEdit, "nothing like it");
		assertEquals(0, names(search).length);
		// the results follow the model: a found card renamed there shows its new name
		menu(search, 5);
		answer(R.id.InputDialogEdit, "EXAMPLE");
		search.onContextItemSelected(contextItem(7, position(search, "Web mail")));
		answer(R.id.InputDialogEdit, "Mailbox");
		assertArrayEquals(new String[] {"Bank account", "Mailbox"}, names(search));
	}

	/**
	 * Checks the model directly rather than through a list. The finally block closes the session
	 * even when the existence query throws.
	 */
	static boolean exists(android.content.Context aCtx, int aId) throws Exception {
		com.alnetra.handysafe.model.Model.Session s = com.alnetra.handysafe.model.Model.getInstance().SessionL(aCtx);
		try {
			return s.ItemExistsL(aId);
		} finally {
			s.close();
		}
	}
}
