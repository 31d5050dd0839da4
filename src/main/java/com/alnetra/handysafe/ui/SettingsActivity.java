/*
 * Shows the preference screen from the settings XML and closes itself when the SD card is
 * unmounted, through the mount observer registered in onCreate and removed in onDestroy. The
 * appearance dialog offers list or grid and writes the choice to the "appearence" key, which
 * SelectTemplateActivity watches.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.ui.dialogutils.SelectItemDialog;

public class SettingsActivity extends PreferenceActivity
                               implements App.SdCardMountObserver {
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	public static final int APPEARENCE_SELECTOR = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		App.getInstance(this).registerSdCardMountObserver(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance(this).unregisterSdCardMountObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.getInstance(this).getActivityCounter().decrement();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.doResume(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int aId) {
		Dialog dialog = null;
		switch (aId) {
		case APPEARENCE_SELECTOR:
			// The dialog opens with the currently stored setting preselected.
			dialog = SelectItemDialog.create(this, R.string.txt_appearence_setting, getStringArray(), mOnSelectItemObserver, getCurrentSettingIndex());
			break;
		default:
			dialog = super.onCreateDialog(aId);
			break;
		}
		return dialog;
	}

	// index into getStringArray(): 0 = list, 1 = grid
	private int getCurrentSettingIndex() {
		SharedPreferences sp = getSharedPreferences("com.alnetra.handysafe_preferences", MODE_PRIVATE);
		String current = sp.getString("appearence", "grid");
		// Any stored value other than "grid" maps to index 0, list.
		if (current.compareTo("grid") == 0) {
			return 1;
		}
		return 0;
	}

	private String[] getStringArray() {
		return new String[] {getString(R.string.txt_list_text), getString(R.string.txt_grid_text),};
	}

	private final SelectItemDialog.OnSelectItemDialogResult mOnSelectItemObserver = new SelectItemDialog.OnSelectItemDialogResult() {
		@Override
		public void onSelectItemDialogResult(boolean isUserAction, int aIndex) {
			// A dismissal that is not a user choice, or a negative index, leaves the setting
			// unchanged.
			if (isUserAction && aIndex >= 0) {
				SharedPreferences sp = getSharedPreferences("com.alnetra.handysafe_preferences", MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("appearence", aIndex == 0 ? "list" : "grid");
				// commit writes at once, and registered listeners such as SelectTemplateActivity's
				// are notified.
				ed.commit();
			}
			// Removing the dialog makes the next onCreateDialog build it anew, with the updated
			// selection.
			removeDialog(APPEARENCE_SELECTOR);
		}
	};

	@Override
	public void onMountStateChanged(boolean aIsMounted) {
		// Only unmounting closes the screen; mounting is ignored.
		if (!aIsMounted) {
			finish();
		}
	}
}
