/*
 * Shows, in an invisible untitled activity, a dialog with the trial days left, and finishes once
 * the user closes it. The days left are the lower of two trial counters, one in the app files
 * folder and one on the memory card. Cancel, relabelled as the market button, first opens a market
 * search; at zero days the user's choice also sets the logging-out flag on LoginActivity.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.alnetra.drm.RTrialCounter;
import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;

public class TrialActivity extends BaseActivity {

	// ---------
	// Constants
	// ---------

	private static final String TRIAL_SUFFIX = "/.trialinfo2";
	private static final int TRIAL_DIALOG = 500;
	private static final String FINISHING = "finishing";

	// ---------------
	// Lifecycle
	// ---------------

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVisible(false);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A missing key counts as finishing, so the dialog is shown on a fresh start; when a
		// running activity is recreated, the framework restores its managed dialog itself.
		if(savedInstanceState==null || savedInstanceState.getBoolean(FINISHING, true)) {
			showDialog(TRIAL_DIALOG);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FINISHING, isFinishing());
	}

	@SuppressWarnings("deprecation")
	protected void cmdGoToMarket() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Model.getMarketFullSearchPath()));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private final OkCancelDialog.OnOkCancelDialogResult mTrialDialogObserver = new OkCancelDialog.OnOkCancelDialogResult() {
		@Override
		public void onOkCancelDialogResult(boolean positive, boolean isUserAction) {
			// Only a click or Back ends the activity; a dismissal by code does nothing.
			if(isUserAction) {
				if(!positive) {
					cmdGoToMarket();
				}
				if(getDaysLeft(TrialActivity.this) == 0) {
					LoginActivity.setLogingOut(true);
				}
				finish();
			}
		}
	};

	protected Dialog onCreateDialog(int id) {
		if(id==TRIAL_DIALOG) {
			// Back is passed as positive, so pressing it closes without opening the market.
			return OkCancelDialog.create(this, getDaysLeftTitle(), getDaysLeftText(), mTrialDialogObserver, true);
		}
		else {
			return super.onCreateDialog(id);
		}
	}

	private String getDaysLeftTitle() {
		int cnt = getDaysLeft(this);
		return getString(R.string.txt_days_left_title) + " " + cnt;
	}

	public static int getDaysLeft(Context ctx) {
		RTrialCounter counter1 = new RTrialCounter(ctx.getFilesDir().getAbsolutePath() + TRIAL_SUFFIX);
		RTrialCounter counter2 = new RTrialCounter(Model.getPathToMemoryCardFolder() + TRIAL_SUFFIX);

		// Example: counters with 12 and 5 days left give 5.
		int cnt = Math.min(counter1.GetDaysLeft(), counter2.GetDaysLeft());
		return cnt;
	}

	private String getDaysLeftText() {
		return getString(R.string.txt_trial_text);
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// button2 is the dialog's negative button, so the market label goes on the choice that
		// calls cmdGoToMarket.
		if(id==TRIAL_DIALOG) {
			((Button)dialog.findViewById(android.R.id.button2)).setText(R.string.txt_market_button);
			((ImageView)dialog.findViewById(android.R.id.icon)).setImageResource(android.R.drawable.ic_dialog_info);
		}
	}
}
