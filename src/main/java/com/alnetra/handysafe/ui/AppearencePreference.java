/*
 * A settings entry that opens its SettingsActivity's appearance selector dialog when clicked and
 * shows grid or list as its summary. On attach it persists the stored value, defaulting to grid,
 * and sets the summary. A shared-preference listener then refreshes the summary whenever the
 * appearence key changes.
 */
package com.alnetra.handysafe.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.alnetra.handysafe.R;

public class AppearencePreference extends Preference {

	public AppearencePreference(Context context) {
		super(context);
		construct();
	}

	public AppearencePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}

	private void construct() {
		setOnPreferenceClickListener(mOnClickListener);
	}

	final Preference.OnPreferenceClickListener mOnClickListener = new Preference.OnPreferenceClickListener() {
		// The hosting context must be a SettingsActivity, or this cast throws. Returning true
		// marks the click as handled.
		@Override
		public boolean onPreferenceClick(Preference preference) {
			((SettingsActivity) getContext()).showDialog(SettingsActivity.APPEARENCE_SELECTOR);
			return true;
		}
	};

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		preferenceManager.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(
						mOnChangeListener);
		updateText(getPersistedString("grid"));
	}
	
	protected void setCustomSummary(String newValue) {
		// Any value other than grid, list included, shows the list text; a null value throws here.
		if (newValue.equals("grid"))
			setSummary(makeSummary(R.string.txt_grid_text));
		else
			setSummary(makeSummary(R.string.txt_list_text));
	}

	private String makeSummary(int txtId) {
		return "" + getContext().getString(txtId);
	}

	protected void updateText(String string) {
		persistString(string);
		setCustomSummary(string);
	}
	
	/**
	 * Kept in a field because SharedPreferences holds its change listeners weakly; an anonymous
	 * listener passed inline could be collected and stop firing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mOnChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if (key.equals("appearence")) {
				setCustomSummary(sharedPreferences.getString(key, "grid"));

			}
			
		}
	};
}
