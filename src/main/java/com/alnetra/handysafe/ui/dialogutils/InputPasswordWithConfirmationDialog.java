/*
 * Builds a dialog with a password field and a confirmation field, both capped in length, and
 * reports both texts to an observer on dismissal. It does not compare them: the observer gets the
 * two strings for OK and two nulls for Cancel, Back or a dismissal by code, along with whether the
 * user ended it. Inner records the click or Back key and resets after each dismissal.
 */
package com.alnetra.handysafe.ui.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alnetra.handysafe.R;

import java.lang.ref.WeakReference;

public class InputPasswordWithConfirmationDialog {

	// -------------
	// Helper libs:
	// -------------

	public interface OnInputPasswordWithConfirmationDialog {
		public void onInputPasswordWithConfirmationDialogResult(String aPassword, String aConfPassw, boolean aUserAction);
	}

	// ---------------
	// Our public API:
	// ---------------

	public static Dialog create(Context aCtx, String aTitle, OnInputPasswordWithConfirmationDialog aObserver) {
		Inner inner = new Inner(aObserver);
		AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
		builder.setTitle(aTitle);
		builder.setPositiveButton(R.string.txt_ok, inner);
		builder.setNegativeButton(R.string.txt_cancel_softkey, inner);

		LayoutInflater li = (LayoutInflater) aCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.password_input, null);

		// Each field accepts at most 28 characters; the filter refuses input beyond that.
		final int maxPassLen = 28;
		EditText password = (EditText)view.findViewById(R.id.InputPassword);
		// setFilters replaces any filters the layout set on the field.
		password.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxPassLen)});

		EditText confirmPassword = (EditText)view.findViewById(R.id.ConfirmPassword);
		confirmPassword.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxPassLen)});

		builder.setView(view);
		builder.setOnKeyListener(inner);
		Dialog d = builder.create();
		d.setOnDismissListener(inner);
		return d;
	}

	public static Dialog create(Context aCtx, OnInputPasswordWithConfirmationDialog aObserver) {
		// Uses a title of one space.
		return create(aCtx, " ", aObserver);
	}

	// ---------------------------
	// Inner class to handle input
	// ---------------------------

	private static final class Inner implements DialogInterface.OnClickListener,
												DialogInterface.OnDismissListener,
												DialogInterface.OnKeyListener {

		/**
		 * Weak reference: once the observer is collected, dismissals report nothing.
		 */
		private WeakReference<OnInputPasswordWithConfirmationDialog> mObserver;
		private boolean mIsUserAction;
		/**
		 * Starts at 0, matching no button constant, and returns to 0 after each dismissal, so a
		 * dismissal by code without a click reports nulls.
		 */
		private int mWhichButtonClicked;

		public Inner(OnInputPasswordWithConfirmationDialog aObserver) {
			mObserver = new WeakReference<OnInputPasswordWithConfirmationDialog>(aObserver);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mIsUserAction = true;
			mWhichButtonClicked = which;
		}

		@Override
		public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
			if(event != null &&
					keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
				mIsUserAction = true;
				// Back reports as Cancel, so the observer gets nulls.
				mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
			}
			return false;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			Dialog d = (Dialog)dialog;
			// Both fields are looked up before the branch because they are also cleared below.
			EditText passwordE = (EditText)d.findViewById(R.id.InputPassword);
			EditText confirmPasswordE = (EditText)d.findViewById(R.id.ConfirmPassword);

			// Texts are read at dismissal from the dialog's own fields, so they are what was typed
			// when OK was pressed.
			if (mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE) {
				String password = passwordE.getText().toString();
				String confirmPassword = confirmPasswordE.getText().toString();
				OnInputPasswordWithConfirmationDialog observer = mObserver.get();
				if(observer!=null) {
					observer.onInputPasswordWithConfirmationDialogResult(password, confirmPassword, mIsUserAction);
				}
			}
			else {
				OnInputPasswordWithConfirmationDialog observer = mObserver.get();
				if(observer!=null) {
					observer.onInputPasswordWithConfirmationDialogResult(null, null, mIsUserAction);				
				}
			}

			// Clearing only after a user dismissal means a reshown dialog starts blank, while a
			// dismissal by code keeps what was typed.
			if(mIsUserAction) {
				passwordE.setText("");
				confirmPasswordE.setText("");
			}
			mIsUserAction = false;
			mWhichButtonClicked = 0;
		}

	}
}
