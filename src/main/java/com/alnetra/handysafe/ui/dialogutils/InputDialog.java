/*
 * Builds a text entry dialog with OK and Cancel and hands the entered text to an observer when it
 * is dismissed. Clicks and the Back key record in Inner which button ended it and whether the user
 * did; onDismiss sends the text for OK and null otherwise, then resets. The flags choose the
 * field's input type.
 */
package com.alnetra.handysafe.ui.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alnetra.handysafe.R;

import java.lang.ref.WeakReference;

public class InputDialog {

	// ---------
	// Constants
	// ---------
	public static final int PHONE_NUMBER = 0x01;
	/**
	 * Flags are bits that may be combined; create checks PHONE_NUMBER first, so with both set the
	 * field takes phone input.
	 */
	public static final int PASSWORD = 0x02;

	// -------------
	// Helper libs:
	// -------------

	public interface OnInputDialogResult {
		public void onInputDialogResult(String aText, boolean aUserAction);
	}

	// ---------------
	// Our public API:
	// ---------------

	public static Dialog create(Context aCtx, int aHeader, int aFlags, String aDefText, OnInputDialogResult aObserver) {
		Inner inner = new Inner(aObserver);
		AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
		builder.setTitle(aHeader);
		builder.setPositiveButton(R.string.txt_ok, inner);
		builder.setNegativeButton(R.string.txt_cancel_softkey, inner);
		LayoutInflater li = (LayoutInflater) aCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.input_dialog, null);

		if((aFlags & PHONE_NUMBER) == PHONE_NUMBER) {
			((EditText)view.findViewById(R.id.InputDialogEdit)).setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else if((aFlags &PASSWORD) == PASSWORD) {
			((EditText)view.findViewById(R.id.InputDialogEdit)).setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// A null default leaves the field as the layout defines it.
		if(aDefText!=null) {
			EditText et = (EditText)view.findViewById(R.id.InputDialogEdit);
			et.setText(aDefText);
		}

		builder.setView(view);
		builder.setOnKeyListener(inner);
		Dialog d = builder.create();
		d.setOnDismissListener(inner);
		return d;
	}

	public static Dialog create(Context aCtx, int aHeader, int aFlags, OnInputDialogResult aObserver) {
		return create(aCtx, aHeader, aFlags, null, aObserver);
	}

	// ---------------------------
	// Inner class to handle input
	// ---------------------------
	private static final class Inner implements DialogInterface.OnClickListener,
												DialogInterface.OnDismissListener,
												DialogInterface.OnKeyListener {

		private boolean mIsUserAction;
		/**
		 * Weak, so the dialog does not keep the observer alive; if it is collected, no result is
		 * delivered.
		 */
		private WeakReference<OnInputDialogResult> mObserver;
		/**
		 * Starts at 0, which matches no DialogInterface button constant, and returns to 0 after
		 * each dismissal, so a dismissal by code without a click reports null text.
		 */
		private int mWhichButtonClicked;

		public Inner(OnInputDialogResult aObserver) {
			mObserver = new WeakReference<OnInputDialogResult>(aObserver);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mWhichButtonClicked = which;
			mIsUserAction = true;
		}

		@Override
		public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
			if(event != null &&
					keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				mIsUserAction = true;
				// Back counts as Cancel, so the observer gets null text.
				mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
			}
			return false;
		}

		@Override
		public void onDismiss(DialogInterface aDialog) {
			OnInputDialogResult observer = mObserver.get();
			Dialog d = (Dialog)aDialog;
			if(observer!=null) {
				// Text is read from the dialog's own field at dismissal, so it is whatever was
				// typed when OK was pressed.
				if (mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE) {
					EditText edittext = (EditText) d.findViewById(R.id.InputDialogEdit);
					String text = edittext.getText().toString();
					observer.onInputDialogResult(text, mIsUserAction);
				}
				else {
					observer.onInputDialogResult(null, mIsUserAction);
				}
			}
			// Only a user dismissal clears the field, so the next showing starts empty; a
			// dismissal by code keeps the typed text.
			if(mIsUserAction) {
				EditText edittext = (EditText) d.findViewById(R.id.InputDialogEdit);
				edittext.setText("");
			}
			mIsUserAction = false;
			mWhichButtonClicked = 0;
		}
	}
}
