/*
 * Runs the login screen for a password-protected item database. A typed password counts as correct
 * when the model accepts it, and then the explorer opens at folder id 0. When no database exists,
 * or the user chooses to replace one, a chain of numbered dialogs collects a new password and
 * calls createDb. Each dialog's observer picks the next step, and a mismatch error or a refused
 * empty password leads back to doCreateDb. Two static flags record whether the user backed out and
 * whether a login activity is alive. A reminder dialog appears at most once a day, using a
 * timestamp and an on/off switch kept in shared preferences.
 */
package com.alnetra.handysafe.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.XmlImport;
import com.alnetra.handysafe.ui.dialogutils.ErrorDialog;
import com.alnetra.handysafe.ui.dialogutils.InputPasswordWithConfirmationDialog;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;

import java.io.IOException;
import java.util.Timer;

public class LoginActivity extends BaseCommandsActivity {

	/**
	 * Ids passed to showDialog. Each one needs a case in onCreateDialog, or it falls through to
	 * the base class.
	 */
	private static final int WRONG_PASSWORD_DIALOG = 0;
	private static final int INPUT_PASSWORD_WITH_CONFIRMATION = 1;
	private static final int DIFFERENT_PASSWORDS_DIALOG = 2;
	private static final int EMPTY_PASSWORD_ACCEPTABLE_DIALOG = 3;
	private static final int CREATE_NEW_DATABASE_DIALOG = 4;
	private static final int SD_CARD_IS_MOUNTED_BY_PC = 5;
	private static final int BUY_DESKTOP_DIALOG = 10000;

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000). This is the least time needToShow allows
	 * between two showings of the reminder dialog.
	 */
	private static final long DAY_DELAY = 86400000;

	/**
	 * The password last typed at login or last accepted in the creation dialog.
	 */
	private String mPassword;
	/**
	 * True when a database already existed at start, or the user agreed to replace it. Cancelling
	 * the new-password dialog then leaves this screen open instead of finishing it.
	 */
	private boolean		mNewDbFlag;
	/**
	 * Static, so it is shared with other activities. It is set on back press here and in
	 * MemoryCardLockActivity, and cleared in onCreate.
	 */
	private static boolean sIsLogingOut;
	/**
	 * Set whenever a creation-flow dialog is requested or built. onPostCreate starts the creation
	 * flow only while it is still false.
	 */
	private boolean	mPasswordDialogWasCreated;

	public static boolean isLogingOut()
	{
		return sIsLogingOut;
	}

	public static void setLogingOut( boolean value )
	{
		sIsLogingOut = value;
	}

	/**
	 * Reports the static isAlive, which onCreate sets and onDestroy clears.
	 */
	public static boolean isLoginAlive()
	{
		return isAlive;
	}
	
	/**
	 * Creates the database, opens a session, seeds it from a raw XML resource, then opens the
	 * explorer and resets the trash manager. On IOException it shows a toast and finishes. The
	 * finally block runs in both cases, closing any opened session and offering the reminder
	 * dialog.
	 */
	private void createDb( String aPassword )
	{

		Model.Session s = null;
		try
		{
			Model model = Model.getInstance();
			model.CreateDatabaseL(this, aPassword);
			s = model.SessionL(this);
			XmlImport.SaveL(s, R.raw.handysafepro_initialitems, this);

			startItemsExplorer();
			App.getInstance(this).getTrashManager().reset();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			Toast.makeText(this, "Critical error: can't create db", Toast.LENGTH_SHORT).show();
			finish();
		}
		finally
		{
			if( s != null )
				s.close();
			showBuyDesktopDialog();
		}
	}
	
	/**
	 * Opens the new-password dialog only while Model.isSdcardMounted() is true. Otherwise it does
	 * nothing and no prompt appears.
	 */
	private void doCreateDb()
	{
		if( Model.isSdcardMounted() )
		{
			mPasswordDialogWasCreated = true;
			showDialog(INPUT_PASSWORD_WITH_CONFIRMATION);
		}
	}

	/**
	 * Android calls this once per id and reuses the returned dialog on later showDialog calls.
	 * Each dialog is therefore wired to its observer only once.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id )
		{
		case BUY_DESKTOP_DIALOG:
			// createBuyDialog shows the dialog itself before returning it.
			dialog = createBuyDialog();
			break;
		case WRONG_PASSWORD_DIALOG:
			dialog = ErrorDialog.create(this, R.string.txt_error_title,
					R.string.txt_wrong_password_error, mErrorDialogObserver);
			break;
		case INPUT_PASSWORD_WITH_CONFIRMATION:
			mPasswordDialogWasCreated = true;
			dialog = InputPasswordWithConfirmationDialog.create(this,
					getString(R.string.txt_new_database_command),
					mInputPasswordObserver);
			break;
		case DIFFERENT_PASSWORDS_DIALOG:
			dialog = ErrorDialog.create(this, R.string.txt_error_title,
					R.string.txt_passwords_dont_match_error,
					mDifferentPasswordsObserver);
			break;
		case EMPTY_PASSWORD_ACCEPTABLE_DIALOG:
			dialog = OkCancelDialog.create(this, R.string.txt_attention_title,
					R.string.txt_empty_password_query,
					mEmptyPasswordDialogObserver);
			break;
		case CREATE_NEW_DATABASE_DIALOG:
			dialog = OkCancelDialog.create(this, R.string.txt_attention_title,
					R.string.txt_data_loss_query, mNewDbQueryObserver);
			break;
		case SD_CARD_IS_MOUNTED_BY_PC:
			dialog = ErrorDialog.create(this, R.string.txt_attention_title, R.string.txt_new_db_when_sdcard_mounted_by_pc, mOnSdcardBusyObserver);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
  
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		EditText edit = (EditText)findViewById(R.id.EditText01);
		// setFilters replaces the whole array, so the existing filters are copied and the length
		// limit is appended. For example, one filter from the layout gives a new array of two,
		// with the 28-character LengthFilter at index 1.
		InputFilter[] old = edit.getFilters(); 
		InputFilter[] nw = new InputFilter[old.length+1];
		for( int i = 0; i < old.length; ++i )
			nw[i]=old[i];
		nw[old.length] = new InputFilter. LengthFilter(28);
		edit.setFilters(nw);
		edit.setOnEditorActionListener(mEditorActionListener);

		Button btn = (Button) findViewById(R.id.Button01);
		ImageView image = (ImageView) findViewById(R.id.loginImage);
		image.setBackgroundColor (Color.rgb(192, 192, 192));
		
		btn.setOnClickListener(mOnButtonClickObserver);

		// With a database present, only the reminder may appear. Without one, the creation flow
		// starts unless a creation dialog was already requested.
		if (Model.DatabaseExists(this)) {
			mNewDbFlag = true;
			showBuyDesktopDialog();
		} else if (!mPasswordDialogWasCreated)
			doCreateDb();
	}
	
	private long mLastShowDate;
	private boolean	mShowDialogAgain;
	private boolean mDemoDialogShown = false;
	private Timer	mTimer = new Timer(false);

	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	/**
	 * Returns true only when the reminder is still enabled and a full day has passed since it was
	 * last shown. Example: last shown at 1,000,000 ms and now 50,000,000 ms gives 49,000,000,
	 * which is below 86,400,000, so false. The default stored date of 0 lets the first check pass.
	 */
	public boolean needToShow()
	{
		if (!mShowDialogAgain)
			return false;

		long curDate = System.currentTimeMillis();
		if (curDate - mLastShowDate < DAY_DELAY)
			return false;
		return true;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// Loads the reminder state before the dialog can be requested in onPostCreate. Defaults
		// are a last date of 0 and showing enabled.
		SharedPreferences sp = getSharedPreferences( "com.alnetra.handysafe_preferences", Context.MODE_PRIVATE);
		mLastShowDate = sp.getLong("last_show_date", 0);
		mShowDialogAgain = sp.getBoolean("show_buy_dialog_again", true);

			// A fresh login screen starts with the logging-out flag cleared.
			sIsLogingOut = false;
		isAlive = true;
		showMemoryLockIfNeed();
	}
	
	private void showMemoryLockIfNeed()
	{
		App.getInstance(this).getActivityCounter().showMemoryLockActivity();
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Timer(false) starts a non-daemon thread when it is built. Cancelling it here ends that
		// thread along with the activity.
		mTimer.cancel();
		isAlive = false;
	}
	
	/**
	 * Static, so it reflects the most recently created or destroyed LoginActivity.
	 */
	private static boolean isAlive;

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu(menu);
		// These item ids are the ones handled in onOptionsItemSelected.
		BaseCommandsActivity.add(menu, Commands.CMD_LOGIN, R.string.txt_login_command).setIcon(android.R.drawable.ic_menu_rotate);
		BaseCommandsActivity.add(menu, Commands.CMD_NEW_DATABASE, R.string.txt_new_database_command).setIcon(android.R.drawable.ic_menu_add);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu(menu);
		// Hides the change-password, settings and undo groups on this screen. New database stays
		// enabled only while storage is mounted.
		menu.setGroupVisible(Commands.CMD_CHANGE_PASSWORD, false);
		menu.setGroupVisible(Commands.CMD_SETTINGS, false);
		menu.setGroupVisible(Commands.CMD_UNDO, false);
		menu.setGroupEnabled(Commands.CMD_NEW_DATABASE, Model.isSdcardMounted());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean status;
		switch( item.getItemId() ) {
		case Commands.CMD_LOGIN:
			cmdLogin();
			status = true;
			break;
		case Commands.CMD_NEW_DATABASE:
			cmdNewDb();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);			
		}
		return status;
	}

	/**
	 * With an existing database, the user must first confirm the data-loss warning. Otherwise the
	 * password dialog opens directly.
	 */
	private void cmdNewDb()
	{
		if( Model.DatabaseExists(this) )
			showDialog(CREATE_NEW_DATABASE_DIALOG);
		else
			doCreateDb();
	}

	/**
	 * Reads the field and either opens the explorer or shows the wrong-password error, whose
	 * observer then clears the field.
	 */
	private void cmdLogin()
	{
		EditText edit = (EditText) findViewById(R.id.EditText01);
		mPassword = edit.getEditableText().toString();

		if( !checkPassword(mPassword) )
		{
			showDialog(WRONG_PASSWORD_DIALOG);
		}
		else
			startItemsExplorer();
	}

	/**
	 * A password is valid exactly when SetPasswordL returns normally. Any IOException counts as a
	 * wrong password, and other exceptions propagate to the caller.
	 */
	private boolean checkPassword( String aPassword )
	{
		boolean isValid = false;
		
		try
		{
			Model.getInstance().SetPasswordL(aPassword, this);
			isValid = true;
		}
		catch ( IOException e )
		{
			// password is wrong
		}
		return isValid;
	}
	
	/**
	 * When started with the lockinbackground extra set, it only finishes. Otherwise it opens
	 * ExplorerActivity at folder id 0 and finishes, so back does not return to login.
	 */
	private void startItemsExplorer()
	{
		if( isLocked() )
		{
			finish();
		}
		else
		{
			Intent intent = new Intent(this, ExplorerActivity.class);
			intent.putExtra("com.alnetra.gridactivity.folderid", 0);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// The flag is set before default handling, which finishes the activity.
		sIsLogingOut = true;
		super.onBackPressed();
	}

	private boolean isLocked()
	{
		return getIntent().getBooleanExtra("com.alnetra.handysafe.lockinbackground", false);
	}

	private final View.OnClickListener mOnButtonClickObserver = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			cmdLogin();
		}
	};

	/**
	 * Clears the password field only when the user dismissed the error.
	 */
	private final ErrorDialog.OnErrorDialogResult mErrorDialogObserver = new ErrorDialog.OnErrorDialogResult() {

		@Override
		public void onErrorDialogResult( boolean isUserAction )
		{
			if( isUserAction )
			{
				EditText edit = (EditText) findViewById(R.id.EditText01);
				edit.setText("");
			}
		}
	};
	
	/**
	 * Dismissing the mismatch error reopens the password dialog for another try.
	 */
	private final ErrorDialog.OnErrorDialogResult mDifferentPasswordsObserver = new ErrorDialog.OnErrorDialogResult() {
		@Override
		public void onErrorDialogResult( boolean isUserAction )
		{
			if( isUserAction )
				doCreateDb();
		}
	};

	/**
	 * A null first password means the dialog was cancelled, which finishes the activity unless
	 * mNewDbFlag is set. Equal non-empty passwords create the database, two empty ones ask for
	 * confirmation, and unequal ones show the mismatch error. Example: "abc"/"abc" calls
	 * createDb("abc"), while "abc"/"abd" shows DIFFERENT_PASSWORDS_DIALOG.
	 */
	private final InputPasswordWithConfirmationDialog.OnInputPasswordWithConfirmationDialog mInputPasswordObserver = new InputPasswordWithConfirmationDialog.OnInputPasswordWithConfirmationDialog() {

		@Override
		public void onInputPasswordWithConfirmationDialogResult( String aPassword1,
				String aPassword2, boolean isUserAction )
		{
			if( isUserAction )
			{
				if( aPassword1 == null )
				{
					if( !mNewDbFlag )
						finish();
				}
				else if( aPassword1.equals(aPassword2) )
				{
					mPassword = aPassword1;
					if( aPassword1.equals("") )
					{
						mPasswordDialogWasCreated = true;
						showDialog(EMPTY_PASSWORD_ACCEPTABLE_DIALOG);
					}
					else
						createDb(aPassword1);
				}
				else
				{
					mPasswordDialogWasCreated = true;
					showDialog(DIFFERENT_PASSWORDS_DIALOG);
				}
			}
		}
	};
	
	/**
	 * OK creates the database with an empty password. Cancel reopens the password dialog.
	 */
	private final OkCancelDialog.OnOkCancelDialogResult mEmptyPasswordDialogObserver = new OkCancelDialog.OnOkCancelDialogResult() {
		@Override
		public void onOkCancelDialogResult( boolean aResult, boolean isUserAction )
		{
			if( isUserAction )
			{
				if( aResult )
					createDb("");
				else
					doCreateDb();
			}
		}
	};
	
	/**
	 * Only an explicit OK replaces the database. Cancelling leaves the current one untouched and
	 * shows nothing more.
	 */
	private final OkCancelDialog.OnOkCancelDialogResult mNewDbQueryObserver = new OkCancelDialog.OnOkCancelDialogResult() {
		@Override
		public void onOkCancelDialogResult( boolean aResult, boolean isUserAction )
		{
			if( isUserAction && aResult )
			{
				mNewDbFlag = true;
				doCreateDb();
			}
		}
	};
	/**
	 * Dismissing this error finishes the login screen.
	 */
	private final ErrorDialog.OnErrorDialogResult mOnSdcardBusyObserver = new ErrorDialog.OnErrorDialogResult() {

		@Override
		public void onErrorDialogResult( boolean isUserAction )
		{
			if (isUserAction)
				finish();
		}
	};


	private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
		{
			boolean res = false;
			// Only the first key-down of Enter logs in, so neither holding the key nor its
			// release repeats the login. A null event returns false and leaves the action to
			// default handling.
			if( event != null &&
				event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getRepeatCount() == 0 && 
				event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
			{
				cmdLogin();
				res = true;
			}
			return res;
		}
	};
	/**
	 * A checked box means stop showing the reminder. The choice is written with commit, so it is
	 * saved before the method returns.
	 */
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton	buttonView, boolean isChecked)
		{
			mShowDialogAgain = !isChecked;
			SharedPreferences.Editor	ed = getSharedPreferences( "com.alnetra.handysafe_preferences", Context.MODE_PRIVATE).edit();
			ed.putBoolean("show_buy_dialog_again", mShowDialogAgain);
			ed.commit();
		}
	};
	
	/**
	 * The show time is stored before the dialog opens, so the next showing is at least DAY_DELAY
	 * later even if the app stops meanwhile.
	 */
	private void showBuyDesktopDialog()
	{
		if( needToShow() )
		{
			mLastShowDate = System.currentTimeMillis();
			SharedPreferences.Editor	ed = getSharedPreferences( "com.alnetra.handysafe_preferences", Context.MODE_PRIVATE).edit();
			ed.putLong("last_show_date", mLastShowDate);
			ed.commit();

			showDialog(BUY_DESKTOP_DIALOG);
		}
	}
	/**
	 * Builds the reminder from the buy_desktop layout, with the checkbox reflecting the current
	 * setting. It shows the dialog, then sets its height to 400 scaled units. Example:
	 * scaledDensity 1.5 gives a height of 600 pixels.
	 */
	private Dialog createBuyDialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_attention_title);
		// A null listener means OK just dismisses the dialog.
		builder.setPositiveButton(R.string.txt_ok, null);
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.buy_desktop, null);
		TextView text = (TextView)layout.findViewById(R.id.TextView01);
		text.setText(getString(R.string.txt_support_sync_text));
		CheckBox chechBox = (CheckBox)layout.findViewById(R.id.CheckBox01);
		chechBox.setChecked(!mShowDialogAgain);
		chechBox.setText(R.string.txt_do_not_show_again_text);
		chechBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		WindowManager	wndManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics  metrics = new DisplayMetrics();
		wndManager.getDefaultDisplay().getMetrics(metrics);

		AlertDialog dlg = builder.setView(layout).create();
		dlg.show();
		dlg.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, (int)(400 * metrics.scaledDensity));
		return dlg;

	}

}
