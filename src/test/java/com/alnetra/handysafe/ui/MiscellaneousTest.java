/*
 * Collects smaller checks: the about box and its web button, and the buy notice that the first
 * password setup brings up, which a stored timestamp and a checkbox throttle. It also checks that
 * a locale change deletes and reloads the standard templates while a rotation leaves them alone.
 * The remaining checks cover the register dialogs taking a serial number, the diagnostic routines
 * in Tests, and a reflective check of every generated resource id. Preferences and model observers
 * are read and written directly, under the same keys the app uses.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alnetra.drm.DrmDialogsActivity;
import com.alnetra.drm.DrmModel;
import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.tests.Tests;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/** About box, buy notice, locale change, register dialogs, diagnostics and the resource ids. */
public class MiscellaneousTest extends AppTestBase {

	@Test
	public void aboutBoxAndItsWebButton() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ExplorerActivity root = createDatabase();
		// Options item 19 opens the about box. Its message carries the version text, and its
		// negative button is the web button.
		menu(root, 19);
		AlertDialog about = latestDialog();
		assertTrue(shadowOf(about).getMessage().toString().contains("Ver 1.06"));
		assertEquals(root.getString(R.string.txt_web_softkey), about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(about, DialogInterface.BUTTON_NEGATIVE);
		// The web button starts an ACTION_VIEW intent for the site address.
		Intent web = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vault-app.example", web.getData().toString());
	}

	@Test
	public void buyNoticeOnceADayUntilTurnedOff() {
		LoginActivity first = start(LoginActivity.class, new Intent());
		// Setting the first password on a fresh login brings up the notice.
		answerPasswords(PASSWORD, PASSWORD);
		AlertDialog notice = latestDialog();
		assertEquals(first.getString(R.string.txt_support_sync_text),
				((TextView) notice.findViewById(R.id.TextView01)).getText().toString());
		// the same day it stays away
		ShadowDialog.reset();
		start(LoginActivity.class, new Intent());
		assertNull(ShadowDialog.getLatestDialog());
		// a day later it comes back, until "don't show again"
		first.getSharedPreferences("com.alnetra.handysafe_preferences", 0).edit()
				.putLong("last_show_date", System.currentTimeMillis() - 86400001L).commit();
		start(LoginActivity.class, new Intent());
		CheckBox never = (CheckBox) latestDialog().findViewById(R.id.CheckBox01);
		never.setChecked(true);
		first.getSharedPreferences("com.alnetra.handysafe_preferences", 0).edit()
				.putLong("last_show_date", 0).commit();
		ShadowDialog.reset();
		start(LoginActivity.class, new Intent());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void localeChangeReloadsStandardTemplates() throws Exception {
		ExplorerActivity root = createDatabase();
		App app = App.getInstance(root);
		// A one-element array lets the anonymous observer count deletes, because a captured local
		// must be effectively final.
		final int[] deletes = {0};
		Model.AbstractModelObserver observer = new Model.AbstractModelObserver() {
			@Override
			public void HandleDeleteItemL(com.alnetra.handysafe.model.MItem aItem) {
				deletes[0]++;
			}
		};
		Model.getInstance().RegisterObserverL(observer);
		// a rotation keeps the templates
		Configuration conf = new Configuration(app.getResources().getConfiguration());
		conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Only the orientation differs from the current configuration, and no item is deleted.
		app.onConfigurationChanged(conf);
		assertEquals(0, deletes[0]);
		conf.locale = Locale.GERMAN;
		app.onConfigurationChanged(conf);
		assertEquals(5, deletes[0]); // the four templates and their folder
		Model.Session s = Model.getInstance().SessionL(app);
		try {
			// After the reload, folder 103 holds four cards again.
			assertEquals(4, ((MFolder) s.OpenItemL(103)).GetCardsL(s).Count());
		} finally {
			s.close();
		}
	}

	@Test
	public void registerDialogsTakeASerialAndMenuStaysHidden() {
		ExplorerActivity root = createDatabase();
		MenuBuilder m = new MenuBuilder(root);
		root.onCreateOptionsMenu(m);
		root.onPrepareOptionsMenu(m);
		// Menu item 20 stays hidden even after the menu has been prepared.
		assertFalse(m.findItem(20).isVisible());
		DrmDialogsActivity drm = start(DrmDialogsActivity.class, new Intent()
				.putExtra(DrmDialogsActivity.REGISTER_ONLY, true));
		assertEquals(drm.getString(R.string.txt_register_text), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog serial = latestDialog();
		((android.widget.EditText) serial.findViewById(R.id.InputPassword)).setText("ABCDE-12345");
		((android.widget.EditText) serial.findViewById(R.id.ConfirmPassword)).setText("FGHJK-67890");
		// Confirming the serial brings up a message dialog. Confirming that dialog finishes the
		// screen, and DrmModel then reports the app as registered.
		click(serial, DialogInterface.BUTTON_POSITIVE);
		assertEquals(drm.getString(R.string.txt_serial_number_entered_message), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(drm.isFinishing());
		assertTrue(DrmModel.getInstance().IsRegistered());
	}

	@Test
	public void diagnosticsRunAgainstTheModel() throws Exception {
		ExplorerActivity root = createDatabase();
		Tests.dumpXmlTemplates(root);
		File dump = new File("/sdcard/dumpTemplates.dat");
		// A length above four bytes shows that the dump wrote content. The file is deleted
		// afterwards.
		assertTrue(dump.length() > 4);
		dump.delete();
		Tests.testModel(root); // sets the empty password: "Access Denied" is logged
		Tests.testReaderWriter2();
		Tests.testDb2(root); // no database copy in the files folder: logged
		// testWrapping must return more than one element.
		assertTrue(Tests.testWrapping().length > 1);
		assertNull(Tests.textForm(root)); // no session with the empty password: logged
	}

	@Test
	public void everyResourceIdNamesItsEntry() throws Exception {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		// Walks each nested class of R, one per resource type, and every field in it.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getDeclaredFields()) {
				// Each field's value must resolve back to a resource entry of the same name, with
				// the type named by its class.
				assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(f.getInt(null)));
				count++;
			}
		}
		// 310 is the total across all resource types, so adding or removing a resource changes
		// this count.
		assertEquals(310, count);
	}
}
