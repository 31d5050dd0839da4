package com.alnetra.drm;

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

public class RegisterDialog
{
	interface OnInputSerialNumber
	{
		void onInputSerialNumberResult(String aInputPassword, String aConfirmPassword, boolean aUserAction);
	}

	public static Dialog create(Context ctx, OnInputSerialNumber aObserver)
	{
		Inner inner = new Inner(aObserver);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.txt_register_command);
		builder.setPositiveButton(R.string.txt_ok, inner);
		builder.setNegativeButton(R.string.txt_cancel_softkey, inner);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View snInputView = inflater.inflate(R.layout.serial_number_input, null);
		EditText password = (EditText) snInputView.findViewById(R.id.InputPassword);
		password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		EditText confirmPassword = (EditText) snInputView.findViewById(R.id.ConfirmPassword);
		confirmPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		builder.setView(snInputView);
		builder.setOnKeyListener(inner);
		
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(inner);
		return dialog;
		
	}
	
	private static final class Inner implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
			DialogInterface.OnKeyListener
	{
		
		private WeakReference<OnInputSerialNumber> mObserver;
		private boolean mIsUserAction;
		private int mWhichButtonClicked;
		
		public Inner(OnInputSerialNumber aObserver)
		{
			mObserver = new WeakReference<OnInputSerialNumber>(aObserver);
		}
		
		@Override
		public void onClick(DialogInterface aDialog, int aWhich)
		{
			mIsUserAction = true;
			mWhichButtonClicked = aWhich;
		}

		@Override
		public boolean onKey(DialogInterface aDialog, int aKeyCode, KeyEvent aEvent)
		{
			if(aEvent != null && aKeyCode == KeyEvent.KEYCODE_BACK && aEvent.getRepeatCount() == 0)
			{
				mIsUserAction = true;
				mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
			}
			return false;
		}

		@Override
		public void onDismiss(DialogInterface aDialog)
		{
			Dialog d = (Dialog) aDialog;
			EditText passwordE = (EditText) d.findViewById(R.id.InputPassword);
			EditText confirmPasswordE = (EditText) d.findViewById(R.id.ConfirmPassword);
			
			if(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE)
			{
				String password = passwordE.getText().toString();
				String confirmPassword = confirmPasswordE.getText().toString();
				OnInputSerialNumber observer = mObserver.get();
				if(observer != null)
				{
					observer.onInputSerialNumberResult(password, confirmPassword, mIsUserAction);
				}
			}
			else
			{
				OnInputSerialNumber observer = mObserver.get();
				if(observer != null)
				{
					observer.onInputSerialNumberResult(null, null, mIsUserAction);
				}
			}
			
			if(mIsUserAction)
			{
				passwordE.setText("");
				confirmPasswordE.setText("");
			}
			mIsUserAction = false;
		}
		
	}
	
}
