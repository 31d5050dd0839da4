/*
 * Builds an alert with one OK button and tells an observer, when the dialog is dismissed, whether
 * the user closed it by OK or Back. Inner's click and key handlers set a flag that onDismiss
 * reports and then clears.
 */
package com.alnetra.handysafe.ui.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.alnetra.handysafe.R;

import java.lang.ref.WeakReference;

public class ErrorDialog {

	public interface OnErrorDialogResult {
		public void onErrorDialogResult(boolean aUserAction);
	}

	public static Dialog create(Context aCtx, int aHeader, int aMessage, OnErrorDialogResult aObserver) {
		Inner inner = new Inner(aObserver);
		AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
		builder.setTitle(aHeader);
		builder.setPositiveButton(R.string.txt_ok, inner);
		builder.setMessage(aMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setOnKeyListener(inner);
		Dialog d = builder.create();
		d.setOnDismissListener(inner);
		return d;
	}

	private static final class Inner implements DialogInterface.OnClickListener,
										DialogInterface.OnDismissListener,
										DialogInterface.OnKeyListener {

		private boolean mIsUserAction;
		/**
		 * Held weakly, so the dialog does not keep the observer alive; once it is collected no
		 * result is sent.
		 */
		private final WeakReference<OnErrorDialogResult> mObserver;

		public void onClick(DialogInterface dialog, int which) {
			mIsUserAction = true;
		}

		public void onDismiss(DialogInterface dialog) {
			OnErrorDialogResult observer = mObserver.get();
			if(observer!=null) {
				observer.onErrorDialogResult(mIsUserAction);
			}
			mIsUserAction = false;
		}

		public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
			if(event != null &&
					keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				mIsUserAction = true;
			}
			// False lets Back go on to its default handling, which closes the dialog and leads to
			// onDismiss.
			return false;
		}

		public Inner(OnErrorDialogResult aObserver) {
			mObserver = new WeakReference<OnErrorDialogResult>(aObserver);
		}
	}
}
