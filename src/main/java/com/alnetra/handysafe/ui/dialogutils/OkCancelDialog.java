/*
 * Builds an OK/Cancel message dialog and tells an observer on dismissal whether OK was chosen and
 * whether the user ended it. The overloads take strings or resource ids and an optional flag that
 * makes Back count as OK; without it Back counts as Cancel. Inner records the click or Back key,
 * and onDismiss reports and resets it.
 */
package com.alnetra.handysafe.ui.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.alnetra.handysafe.R;

import java.lang.ref.WeakReference;

public class OkCancelDialog {

	// -------------
	// Helper libs:
	// -------------

	public interface OnOkCancelDialogResult {
		public void onOkCancelDialogResult(boolean aPositive, boolean aUserAction);
	}

	// ---------------
	// Our public API:
	// ---------------

	public static Dialog create(Context aCtx, String aHeader, String aMessage, OnOkCancelDialogResult aObserver) {
		// Back defaults to counting as Cancel.
		return OkCancelDialog.create(aCtx, aHeader, aMessage, aObserver, false);
	}

	public static Dialog create(Context aCtx, String aHeader, String aMessage, OnOkCancelDialogResult aObserver, boolean aPositiveBack) {
		Inner inner = new Inner(aObserver, aPositiveBack);
		AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
		builder.setTitle(aHeader);
		builder.setPositiveButton(R.string.txt_ok, inner);
		builder.setNegativeButton(R.string.txt_cancel_softkey, inner);
		builder.setMessage(aMessage);
		builder.setOnKeyListener(inner);
		Dialog d = builder.create();
		d.setOnDismissListener(inner);
		return d;
	}

	public static Dialog create(Context aCtx, int aHeader, int aMessage, OnOkCancelDialogResult aObserver) {
		// Resolves the ids to strings with aCtx and keeps the default Back handling.
		return OkCancelDialog.create(aCtx, aCtx.getString(aHeader), aCtx.getString(aMessage), aObserver);
	}

	public static Dialog create(Context aCtx, int aHeader, int aMessage, OnOkCancelDialogResult aObserver, boolean aPositiveBack) {
		return OkCancelDialog.create(aCtx, aCtx.getString(aHeader), aCtx.getString(aMessage), aObserver, aPositiveBack);
	}

	// --------------------------
	// Inner class to handle keys
	// --------------------------
	private static final class Inner implements DialogInterface.OnDismissListener,
												DialogInterface.OnClickListener,
												DialogInterface.OnKeyListener {

		/**
		 * Starts at 0 and returns to 0 after each dismissal, so a dismissal by code without a
		 * click reports not positive.
		 */
		private int mWhichButtonClicked;
		/**
		 * Weak, so an observer that has been collected gets no result.
		 */
		private WeakReference<OnOkCancelDialogResult> mObserver;
		private boolean mIsUserAction;
		/**
		 * When true, Back is reported as OK rather than Cancel.
		 */
		private boolean mPositiveBack;

		public Inner(OnOkCancelDialogResult aObserver, boolean aPositiveBack) {
			mObserver = new WeakReference<OnOkCancelDialogResult>(aObserver);
			mPositiveBack = aPositiveBack;
		}

		@Override
		public void onDismiss(DialogInterface aDialog) {
			OnOkCancelDialogResult observer = mObserver.get();
			if(observer!=null) {
				// Any value other than BUTTON_POSITIVE, including the reset 0 and BUTTON_NEGATIVE,
				// reports not positive.
				observer.onOkCancelDialogResult(mWhichButtonClicked==DialogInterface.BUTTON_POSITIVE, mIsUserAction);
			}
			// Reset so a reused dialog starts from a dismissal not made by the user, with no button.
			mIsUserAction = false;
			mWhichButtonClicked = 0;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mWhichButtonClicked = which;
			mIsUserAction = true;
		}

		@Override
		public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
			// Only the first event of a Back press counts; held-key repeats do not.
			if(event != null &&
					keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				mIsUserAction = true;
				mWhichButtonClicked = (mPositiveBack) ?
						(DialogInterface.BUTTON_POSITIVE) :
						(DialogInterface.BUTTON_NEGATIVE);
			}
			// Returning false leaves the key to default handling, which closes the dialog and so
			// reaches onDismiss.
			return false;
		}
	}
}
