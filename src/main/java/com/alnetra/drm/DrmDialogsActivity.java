package com.alnetra.drm;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.ui.BaseActivity;
import com.alnetra.handysafe.ui.LoginActivity;
import com.alnetra.handysafe.ui.dialogutils.ErrorDialog;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;
import com.alnetra.handysafe.ui.dialogutils.SelectTwoVariantsDialog;

public class DrmDialogsActivity extends BaseActivity
{
	private static final int NEW_VERSION_DIALOG	 = 1;
	private static final int DAYS_LEFT_DIALOG	 = 2;
	private static final int PRE_REGISTER_DIALOG = 3;
	private static final int REGISTER_DIALOG	 = 4;
	private static final int SN_VALID_DIALOG	 = 5;
	private static final int WRONG_SN_DIALOG	 = 6;
	
	public static final String DAYS_LEFT =  "days_left";
	public static final String REGISTER_ONLY =  "register_only";

	private static final String FINISHING = "finishing";

	private static final String KBuyLink = "http://www.shop.example/android/buy";
	
	private final SelectTwoVariantsDialog.OnSelectTwoVariantsDialogResult mNewVersionObserver 
	                                      = new SelectTwoVariantsDialog.OnSelectTwoVariantsDialogResult()
	{
		
		@Override
		public void onSelectTwoVariantsDialogResult(int aWhichButtonClicked,
				boolean aUserAction)
		{
			if(aUserAction)
			{
				if(aWhichButtonClicked == 1)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KBuyLink));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DrmDialogsActivity.this.startActivity(intent);
					LoginActivity.setLogingOut(true);
					finish();
				}
				else
				{
					if(!DrmModel.getInstance().IsRegistered())
					{
						if(!DrmDialogsActivity.this.isFinishing())
						{
							showDialog(DAYS_LEFT_DIALOG);
						}
					}
					else
					{
						finish();
					}
				}
			}
		}
	};
	
	private final SelectTwoVariantsDialog.OnSelectTwoVariantsDialogResult mDaysLeftObserver 
        = new SelectTwoVariantsDialog.OnSelectTwoVariantsDialogResult()
	{
		
                @Override
                public void onSelectTwoVariantsDialogResult(int aWhichButtonClicked,
                                boolean aUserAction)
                {
                        if(aUserAction)
                        {
                                if(aWhichButtonClicked == 1)
                                {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KBuyLink));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        DrmDialogsActivity.this.startActivity(intent);
                                }
                                else
                                {
                                	int daysLeft = getDaysLeft();	 
                                	if(daysLeft==0)
                                	{
                                			if(!DrmDialogsActivity.this.isFinishing())
                                			{
                                					showDialog(PRE_REGISTER_DIALOG);	
                                			}
                                			return;
                                	}
                                }
                                if(getDaysLeft() == 0)
                                {
                                	LoginActivity.setLogingOut(true);
									
                                }
                                finish();
                        }
                }
	};
	
	private final OkCancelDialog.OnOkCancelDialogResult mPreRegisterOserver
	                                      = new  OkCancelDialog.OnOkCancelDialogResult()
    {

		@Override
		public void onOkCancelDialogResult(boolean aResult, boolean aUserAction)
		{
			if(aUserAction)
			{
				if(aResult)
				{
					if(!DrmDialogsActivity.this.isFinishing())
					{
						showDialog(REGISTER_DIALOG);
					}
				}
				else
				{
					if(getDaysLeft() == 0)
					{
						LoginActivity.setLogingOut(true);
						
					}
					finish();
				}
			}
			
		}
    };
    
    private final RegisterDialog.OnInputSerialNumber mRegisterObserver = new RegisterDialog.OnInputSerialNumber()
    {
		@Override
		public void onInputSerialNumberResult(String aPart1, String aPart2,
				boolean aUserAction)
		{
			if(aUserAction)
			{
				if(aPart1 == null)
				{
					if(getDaysLeft() == 0)
					{
						LoginActivity.setLogingOut(true);
						
					}
					finish();
				}

				else
				{
					TSerialNumber sn = new TSerialNumber();
					sn.Set(aPart1, aPart2);
					if(DrmModel.IsRegistered(sn))
					{
						DrmModel.getInstance().HandleSerialNumberUpdated(sn);
						showDialog(SN_VALID_DIALOG);
					}
					else
					{
						showDialog(WRONG_SN_DIALOG);
					}
				}
			}

		}
    };
    
    private final ErrorDialog.OnErrorDialogResult mSnValidObserver = new ErrorDialog.OnErrorDialogResult()
    {
		
		@Override
		public void onErrorDialogResult(boolean aUserAction)
		{
			if(aUserAction)
			{
				finish();
			}
			
		}
    };

    private final ErrorDialog.OnErrorDialogResult mWrongSnObserver = new ErrorDialog.OnErrorDialogResult()
    {
		
		@Override
		public void onErrorDialogResult(boolean aUserAction)
		{
			if(aUserAction)
			{
				showDialog(REGISTER_DIALOG);
			}
			
		}
    };
	
	static boolean NeedToShow()
	{
		DrmModel drm = DrmModel.getInstance();
		return !drm.IsRegistered();
	}

	
	@Override
	protected void onPostCreate(Bundle aSavedInstanceState)
	{
		super.onPostCreate(aSavedInstanceState);
		if(aSavedInstanceState == null || aSavedInstanceState.getBoolean(FINISHING, true))
		{
			if(getIntent().getBooleanExtra(REGISTER_ONLY, false))
			{
				showDialog(PRE_REGISTER_DIALOG);
			}
			else
			{
				showDialog(DAYS_LEFT_DIALOG);
			}
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(FINISHING, isFinishing());
	}

	@Override
	protected Dialog onCreateDialog(int aId)
	{
		Dialog dialog = null;
		switch (aId)
		{

			case NEW_VERSION_DIALOG:
			{
				dialog = SelectTwoVariantsDialog.create(this, getString(R.string.txt_attention_title),
				                		getString(R.string.txt_install_new_version_text),
				                		getString(R.string.txt_ok),
				                		getString(R.string.txt_market_button),
				                		mNewVersionObserver);
				
				break;
			}
			
			case DAYS_LEFT_DIALOG:
			{
				dialog = SelectTwoVariantsDialog.create(this, getString(R.string.txt_days_left_title),
                		getString(R.string.txt_trial_text),
                		getString(R.string.txt_buy_command),
                		getString(R.string.txt_register_command),
                		mDaysLeftObserver);
				break;
			}
			
			case PRE_REGISTER_DIALOG:
			{
				dialog = OkCancelDialog.create(this, R.string.txt_register_command, R.string.txt_register_text, mPreRegisterOserver);
				break;
			}
			
			case REGISTER_DIALOG:
			{
				dialog = RegisterDialog.create(this, mRegisterObserver);
				break;
			}

			case SN_VALID_DIALOG:
			{
				dialog = ErrorDialog.create(this, R.string.txt_attention_title,
				                		R.string.txt_serial_number_entered_message,
				                		mSnValidObserver);
				break;
			}
				
				
			case WRONG_SN_DIALOG:
			{
				dialog = ErrorDialog.create(this, R.string.txt_attention_title,
				                		R.string.txt_wrong_serial_number_error,
				                		mWrongSnObserver);
				break;
			}
				
			default:
			{
				dialog = super.onCreateDialog(aId);
			}
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog)
	{
		super.onPrepareDialog(aId, aDialog);
		if(aId == DAYS_LEFT_DIALOG)
		{
			// Set custom labels for the dialog buttons
			Button b2 = (Button) aDialog.findViewById(android.R.id.button2);
			b2.setText(R.string.txt_buy_command);
		
			Button b1 = (Button) aDialog.findViewById(android.R.id.button1);
			
			int daysLeft = getDaysLeft(); 
			b1.setText(daysLeft == 0 ? R.string.txt_register_command : R.string.txt_trial_command);
			aDialog.setTitle(getString(R.string.txt_days_left_title) + " " +  daysLeft);
		}
		else if(aId == NEW_VERSION_DIALOG)
		{
			// Set custom label for the dialog button
			Button b2 = (Button) aDialog.findViewById(android.R.id.button2);
			b2.setText(R.string.txt_market_button);
		}
	}
	
	private int getDaysLeft()
	{
		return getIntent().getIntExtra(DAYS_LEFT, 0);  
	}

}
