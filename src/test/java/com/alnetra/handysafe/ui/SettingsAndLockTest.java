/*
 * Covers the settings screen and the app's locks. It checks that the appearance preference
 * switches both the explorer and an open template picker, and that the background lock sends a
 * returning app to a locked login. It also checks that a screen-off broadcast locks only with the
 * setting on, walks through the password-change dialogs, and confirms that screens close when
 * external storage is removed. Timing tests pause and resume through Robolectric controllers and
 * wait with real sleeps. The activity counter's timers run on their own thread, and idle then runs
 * whatever reached the main looper.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, the background and screen-off locks, the password change and the memory card. */
public class SettingsAndLockTest extends AppTestBase {

	@Test
	public void appearanceSettingSwitchesExplorerAndTemplatePicker() {
		ExplorerActivity root = createDatabase();
		// Options item 101 opens the template picker, which stays open so its list can be checked
		// after the switch.
		menu(root, 101);
		SelectTemplateActivity picker = next(root, SelectTemplateActivity.class);
		menu(root, 16);
		SettingsActivity settings = next(root, SettingsActivity.class);
		settings.getListView().performItemClick(null, 0, 0); // Appearance
		idle();
		// The dialog's first choice is List, and it takes effect on the explorer without a
		// restart.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // List
		idle();
		assertTrue(root.getAdapterView() instanceof ListView);
		assertEquals(3, root.getAdapter().getCount());
		// After the switch, the explorer still shows 3 root items and the picker 4 templates.
		assertEquals(4, ((ListView) picker.findViewById(R.id.listView1)).getAdapter().getCount());
		// The check passes only when row 0 is the AppearencePreference and its summary reads the
		// list text. Any other row is compared against an empty string and fails.
		assertEquals(settings.getString(R.string.txt_list_text), settings.getListView().getAdapter().getItem(0) instanceof AppearencePreference
				? ((AppearencePreference) settings.getListView().getAdapter().getItem(0)).getSummary().toString() : "");
		// Row 1 is the lock checkbox. It is off by default, and one click stores true under
		// "lock_in_background".
		CheckBoxPreference lock = (CheckBoxPreference) settings.getListView().getAdapter().getItem(1);
		assertFalse(lock.isChecked());
		settings.getListView().performItemClick(null, 1, 1);
		assertTrue(settings.getSharedPreferences("com.alnetra.handysafe_preferences", 0).getBoolean("lock_in_background", false));
	}

	private static void lockInBackground(boolean aOn) {
		// Writes the setting straight into the preferences file that the app reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.alnetra.handysafe_preferences", 0).edit()
				.putBoolean("lock_in_background", aOn).commit();
	}

	/** Waits for the activity counter's timers, which run on their own thread. */
	private static void sleep(long aMillis) throws InterruptedException {
		Thread.sleep(aMillis);
		// idle runs the messages that the timer thread posted to the main looper during the sleep.
		idle();
	}

	@Test
	public void comingBackFromBackgroundShowsLockedLogin() throws Exception {
		ActivityController<?> explorer = controller(createDatabase());
		lockInBackground(true);
		explorer.pause();
		sleep(2300); // every resumed screen has paused for two seconds: the app is in the background
		explorer.resume();
		// 700 ms gives the counter time to notice the resume and start the login.
		sleep(700);
		Intent lock = shadowOf(explorer.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
		// The login carries LOCK_IN_BACKGROUND. After the right password it finishes and starts
		// nothing, as the assertion below shows.
		assertTrue(lock.getBooleanExtra(BaseActivity.LOCK_IN_BACKGROUND, false));
		LoginActivity login = start(LoginActivity.class, lock);
		((android.widget.EditText) login.findViewById(R.id.EditText01)).setText(PASSWORD);
		login.findViewById(R.id.Button01).performClick();
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity()); // back to the screen it covered
	}

	@Test
	public void screenOffLocksOnlyWithTheSettingOn() throws Exception {
		ActivityController<?> explorer = controller(createDatabase());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// With the setting off, a screen-off followed by pause and resume starts nothing.
		explorer.pause().resume();
		sleep(700);
		assertNull(shadowOf(explorer.get()).getNextStartedActivity());
		lockInBackground(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		explorer.pause().resume();
		sleep(700);
		// The same broadcast, with the setting on, starts a login.
		assertEquals(LoginActivity.class.getName(), shadowOf(explorer.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changePasswordChecksTheCurrentOneAndConfirms() throws Exception {
		ExplorerActivity root = createDatabase();
		// Options item 14 asks for the current password first. A wrong one shows an error, and the
		// question comes back.
		menu(root, 14);
		answer(R.id.InputDialogEdit, "wrong");
		assertEquals(root.getString(R.string.txt_wrong_password_error), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		answer(R.id.InputDialogEdit, PASSWORD);
		answerPasswords("one", "two");
		assertEquals(root.getString(R.string.txt_passwords_dont_match_error), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		answerPasswords("", "");
		assertEquals(root.getString(R.string.txt_empty_password_query), shadowOf(latestDialog()).getMessage());
		// Declining the empty-password query brings the new-password dialog back for another try.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		answerPasswords("better", "better");
		assertEquals(root.getString(R.string.txt_password_changed_message), ShadowToast.getTextOfLatestToast());
		// a new login needs the new password
		LoginActivity login = start(LoginActivity.class, new Intent());
		((android.widget.EditText) login.findViewById(R.id.EditText01)).setText(PASSWORD);
		login.findViewById(R.id.Button01).performClick();
		// The old password no longer logs in, so the login screen stays open.
		assertFalse(login.isFinishing());
		((android.widget.EditText) login.findViewById(R.id.EditText01)).setText("better");
		login.findViewById(R.id.Button01).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void memoryCardScreenAndScreensClosingOnUnmount() throws Exception {
		ExplorerActivity root = createDatabase();
		CardActivity card = CardTest.openCard(root, "Web mail");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		ExplorerActivity explorer = start(ExplorerActivity.class, new Intent());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, android.net.Uri.parse("file:///sdcard")));
		idle();
		// With the storage state set to removed, the ACTION_MEDIA_REMOVED broadcast finishes every
		// screen opened above.
		assertTrue(card.isFinishing() && settings.isFinishing() && explorer.isFinishing());
		// a login without the card shows the memory-card screen, which closes once the card is back
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Gives the login time to notice the missing card and start MemoryCardLockActivity.
		sleep(500);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MemoryCardLockActivity.class.getName(), intent.getComponent().getClassName());
		MemoryCardLockActivity lock = start(MemoryCardLockActivity.class, intent);
		assertEquals(lock.getString(R.string.txt_sd_card_is_ejected_text),
				((android.widget.TextView) lock.findViewById(R.id.TextView02)).getText().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///sdcard")));
		idle();
		// The mounted state and broadcast close the memory-card screen.
		assertTrue(lock.isFinishing());
	}
}
