package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.EditText;

import com.alnetra.drm.DrmModel;
import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Shared steps for the screen tests: the device's part (memory card mounted, a clean card folder),
 * a fresh model per test, and the user's moves on dialogs and menus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String PASSWORD = "secret";

	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File(Model.getPathToMemoryCardFolder()));
		LoginActivity.setLogingOut(false);
		ScreenOfReciever.reset();
	}

	/** The model and the register state are singletons: the next test's App starts them anew. */
	@After
	public void resetSingletons() throws Exception {
		sControllers.clear();
		java.lang.reflect.Constructor<Model> c = Model.class.getDeclaredConstructor();
		c.setAccessible(true);
		setStatic(Model.class, "gInstance", c.newInstance());
		setStatic(DrmModel.class, "gInstance", null);
		delete(new File(Model.getPathToMemoryCardFolder()));
	}

	private static void setStatic(Class<?> aClass, String aName, Object aValue) throws Exception {
		Field f = aClass.getDeclaredField(aName);
		f.setAccessible(true);
		f.set(null, aValue);
	}

	static void delete(File aFile) {
		File[] children = aFile.listFiles();
		if (children != null) {
			for (File f : children) {
				delete(f);
			}
		}
		aFile.delete();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return (AlertDialog) d;
	}

	static void click(AlertDialog aDialog, int aWhich) {
		aDialog.getButton(aWhich).performClick();
		idle();
	}

	/** Types into the field of the latest dialog and presses OK. */
	static void answer(int aFieldId, String aText) {
		AlertDialog d = latestDialog();
		((EditText) d.findViewById(aFieldId)).setText(aText);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	static void answerPasswords(String aPassword, String aConfirm) {
		AlertDialog d = latestDialog();
		((EditText) d.findViewById(R.id.InputPassword)).setText(aPassword);
		((EditText) d.findViewById(R.id.ConfirmPassword)).setText(aConfirm);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Selects an options-menu command the way the menu key and a tap do. */
	static boolean menu(Activity aActivity, int aItemId) {
		MenuBuilder m = new MenuBuilder(aActivity);
		aActivity.onCreateOptionsMenu(m);
		aActivity.onPrepareOptionsMenu(m);
		MenuItem item = m.findItem(aItemId);
		if (item == null) {
			for (int i = 0; i < m.size() && item == null; i++) {
				if (m.getItem(i).hasSubMenu()) {
					item = m.getItem(i).getSubMenu().findItem(aItemId);
				}
			}
		}
		assertNotNull(item);
		return aActivity.onOptionsItemSelected(item);
	}

	/** The context-menu command aId chosen on the row at aPosition. */
	static MenuItem contextItem(final int aId, final int aPosition) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, aPosition, 0);
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) aId
						: method.getName().equals("getMenuInfo") ? info
						: method.getReturnType() == boolean.class ? (Object) false
						: method.getReturnType() == int.class ? (Object) 0 : null);
	}

	/** Position of the row named aName in the activity's list or grid. */
	static int position(ItemActivity aActivity, String aName) {
		ListAdapter adapter = aActivity.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MItem) adapter.getItem(i)).Name().equals(aName)) {
				return i;
			}
		}
		throw new AssertionError("no row " + aName);
	}

	static String[] names(ItemActivity aActivity) {
		ListAdapter adapter = aActivity.getAdapter();
		String[] res = new String[adapter.getCount()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ((MItem) adapter.getItem(i)).Name();
		}
		return res;
	}

	/** Taps the row named aName. */
	static void tap(ItemActivity aActivity, String aName) {
		AdapterView<?> view = aActivity.getAdapterView();
		int i = position(aActivity, aName);
		view.performItemClick(null, i, i);
		idle();
	}

	/** Hands the result of aChild back to aParent, as the system does when aChild finishes. */
	static void returnResult(Activity aParent, Activity aChild) {
		shadowOf(aParent).receiveResult(aChild.getIntent(), shadowOf(aChild).getResultCode(), shadowOf(aChild).getResultIntent());
		idle();
	}

	private static final java.util.HashMap<Activity, ActivityController<?>> sControllers = new java.util.HashMap<>();

	static <T extends Activity> T start(Class<T> aClass, Intent aIntent) {
		ActivityController<T> c = Robolectric.buildActivity(aClass, aIntent).setup();
		idle();
		sControllers.put(c.get(), c);
		return c.get();
	}

	static ActivityController<?> controller(Activity aActivity) {
		return sControllers.get(aActivity);
	}

	/** Lets a finishing activity go through its pause, stop and destroy. */
	static void destroy(Activity aActivity) {
		sControllers.remove(aActivity).pause().stop().destroy();
		idle();
	}

	/** Starts the activity that aFrom asked for, as the system would. */
	static <T extends Activity> T next(Activity aFrom, Class<T> aClass) {
		Intent intent = shadowOf(aFrom).getNextStartedActivity();
		assertNotNull(intent);
		org.junit.Assert.assertEquals(aClass.getName(), intent.getComponent().getClassName());
		if (aFrom.isFinishing() && sControllers.containsKey(aFrom)) {
			destroy(aFrom);
		}
		return start(aClass, intent);
	}

	/** First run: the login screen asks for a new password and opens the explorer at the root. */
	static ExplorerActivity createDatabase() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		answerPasswords(PASSWORD, PASSWORD);
		return next(login, ExplorerActivity.class);
	}
}
