/*
 * Covers start-up and the login screen. It checks that the launcher opens LoginActivity and that
 * the model has its virtual items. It checks that the first run creates a database with the
 * initial folders, and it exercises the password dialogs with their mismatch and empty-password
 * paths. It also covers logging in by button and by Enter key, and replacing an existing database
 * after a data-loss question. Results are read from dialog messages, screen titles and the next
 * activity each screen starts.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, first run, log in and a new database over an old one. */
public class LoginTest extends AppTestBase {

	@Test
	public void startBuildsModelAndLaunchesLogin() throws Exception {
		// Returns the App instance whose launch intent and managers are checked below.
		App app = App.getInstance(RuntimeEnvironment.getApplication());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Model model = Model.getInstance();
		// Items 0 and 103 exist as virtual items even before any database is created.
		assertTrue(model.VirtualItemExistsL(0));
		assertTrue(model.VirtualItemExistsL(103));
		assertTrue(app.getTrashManager() != null && app.getActivityCounter() != null);
		createDatabase();
		Model.Session s = model.SessionL(app);
		try {
			// Once a database exists, folder 103 holds four cards.
			assertEquals(4, ((MFolder) s.OpenItemL(103)).GetCardsL(s).Count());
		} finally {
			s.close();
		}
	}

	@Test
	public void firstRunCreatesDatabaseWithInitialItems() throws Exception {
		ExplorerActivity explorer = createDatabase();
		assertTrue(Model.DatabaseExists(explorer));
		assertEquals("Safe", explorer.getTitle().toString());
		GridView grid = (GridView) explorer.findViewById(R.id.gridview);
		// "Personal" and "Web mail" at the top, the templates folder (100) last
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Personal", ((com.alnetra.handysafe.model.MItem) grid.getAdapter().getItem(0)).Name());
		assertEquals(100, ((com.alnetra.handysafe.model.MItem) grid.getAdapter().getItem(2)).Id());
	}

	@Test
	public void mismatchShowsErrorAndEmptyPasswordAsksFirst() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// answerPasswords fills both fields of the new-password dialog. Different values bring up
		// the mismatch error.
		answerPasswords("one", "two");
		assertEquals(login.getString(R.string.txt_passwords_dont_match_error), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// the password dialog comes back; an empty password needs a confirmation
		answerPasswords("", "");
		AlertDialog query = latestDialog();
		assertEquals(login.getString(R.string.txt_empty_password_query), shadowOf(query).getMessage());
		// No database exists before the confirmation. The positive answer creates it and starts
		// the explorer.
		assertFalse(Model.DatabaseExists(login));
		click(query, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Model.DatabaseExists(login));
		assertEquals(ExplorerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInWithRightWrongPasswordAndEnterKey() throws Exception {
		createDatabase();
		LoginActivity login = start(LoginActivity.class, new Intent());
		EditText edit = (EditText) login.findViewById(R.id.EditText01);
		edit.setText("wrong");
		// A wrong password shows an error and starts nothing. Dismissing the error clears the
		// field.
		login.findViewById(R.id.Button01).performClick();
		idle();
		assertEquals(login.getString(R.string.txt_wrong_password_error), shadowOf(latestDialog()).getMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", edit.getText().toString());
		edit.setText(PASSWORD);
		// Down and up are both dispatched, as a real key press would send them.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals(ExplorerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(login).getNextStartedActivity()); // one press logs in once
		assertTrue(login.isFinishing());
	}

	@Test
	public void newDatabaseReplacesOldAfterQuestion() throws Exception {
		ExplorerActivity explorer = createDatabase();
		// Adds "Old stuff" so that the old database differs from a freshly created one.
		menu(explorer, 103);
		answer(R.id.InputDialogEdit, "Old stuff");
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Login menu item 18 starts a new database, but only after asking about data loss.
		menu(login, 18);
		assertEquals(login.getString(R.string.txt_data_loss_query), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		answerPasswords("new", "new");
		ExplorerActivity fresh = next(login, ExplorerActivity.class);
		// The new database holds only the three initial root items, so "Old stuff" is gone.
		assertEquals(3, ((GridView) fresh.findViewById(R.id.gridview)).getAdapter().getCount());
	}
}
