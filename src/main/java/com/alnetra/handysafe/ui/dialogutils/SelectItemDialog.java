/*
 * Builds a list dialog and reports, on dismissal, the chosen index and whether the user ended it.
 * With aSelected of -1 it is a plain list; otherwise it is a single-choice list with that row
 * checked. Back, or a dismissal by code before any click, reports index -1.
 */
package com.alnetra.handysafe.ui.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class SelectItemDialog {

	// -------------
	// Helper libs:
	// -------------

	public interface OnSelectItemDialogResult {
		public void onSelectItemDialogResult(boolean aUserAction, int aItem);
	}

	// ---------------
	// Our public API:
	// ---------------

	public static Dialog create(Context aCtx, int aHeader, String[] aItems, OnSelectItemDialogResult aObserver, int aSelected) {
		Inner inner = new Inner(aObserver);
		AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
		builder.setTitle(aHeader);
		// Inner is told the mode so onClick knows whether it must dismiss the dialog itself.
		inner.setPlain(aSelected == -1);
		if(aSelected == -1) {
			builder.setItems(aItems, inner);
		}
		else {
			builder.setSingleChoiceItems(aItems, aSelected, inner);
		}
		builder.setOnKeyListener(inner);
		Dialog d = builder.create();
		d.setOnDismissListener(inner);
		return d;
	}

	// ---------------------------
	// Inner class to handle input
	// ---------------------------

	private static final class Inner implements DialogInterface.OnClickListener,
												DialogInterface.OnDismissListener,
												DialogInterface.OnKeyListener {

		private final WeakReference<OnSelectItemDialogResult> mObserver;
		private boolean mIsUserAction;
		/**
		 * -1 means no row chosen; it is restored after each dismissal.
		 */
		private int mIndex = -1;
		private boolean mPlain;

		public Inner(OnSelectItemDialogResult aObserver) {
			mObserver = new WeakReference<OnSelectItemDialogResult>(aObserver);
		}

		public void onClick(DialogInterface aDialog, int aWhich) {
			mIsUserAction = true;
			mIndex = aWhich;
			// A plain list closes itself after a click, but a single-choice list only checks the
			// row, so it is dismissed here.
			if(!mPlain) {
				aDialog.dismiss();
			}
		}

		public void onDismiss(DialogInterface aDialog) {
			OnSelectItemDialogResult observer = mObserver.get();
			if(observer!=null) {
				observer.onSelectItemDialogResult(mIsUserAction, mIndex);
			}
			mIsUserAction = false;
			mIndex = -1;
		}

		public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
			if(event != null &&
					keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				mIsUserAction = true;
				// Back clears any earlier pick, so it reports no choice.
				mIndex = -1;
			}
			return false;
		}

		public void setPlain(boolean aPlain) {
			mPlain = aPlain;
		}
	}
}
