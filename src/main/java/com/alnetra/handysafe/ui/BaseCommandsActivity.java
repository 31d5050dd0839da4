/*
 * Adds the shared options menu: about, change password, settings, undo of the last delete and
 * registration. Changing the password is a chain of managed dialogs: check the current password,
 * enter the new one twice, and confirm an empty one. Each error dialog leads back to the step
 * before it. Every model access opens a Model.Session and closes it in a finally block.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnetra.drm.DrmModel;
import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.ui.dialogutils.ErrorDialog;
import com.alnetra.handysafe.ui.dialogutils.InputDialog;
import com.alnetra.handysafe.ui.dialogutils.InputPasswordWithConfirmationDialog;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;

import java.io.IOException;
import java.util.Locale;

public class BaseCommandsActivity extends BaseActivity {

	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog. They must differ
	 * from any other dialog id the activity uses, since unknown ids fall through to the
	 * superclass.
	 */
	private static final int ABOUT_DIALOG = 100;
	private static final int CURRENT_PASSWORD_DIALOG = 101;
	private static final int WRONG_CURRENT_PASSWORD_DIALOG = 102;
	private static final int INPUT_PASSWORD_DIALOG = 103;
	private static final int PASSWORDS_DO_NOT_MATCH_DIALOG = 104;
	private static final int EMPTY_PASSWORD_DIALOG = 105;

	/**
	 * The command id serves as group, item id and order, so each item is alone in its group and
	 * onPrepareOptionsMenu can switch it by group.
	 */
	protected static MenuItem add(Menu menu, int aCommand, int aStringId) {
		return menu.add(aCommand, aCommand, aCommand, aStringId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		add(menu, Commands.CMD_ABOUT, R.string.txt_about_title).setIcon(
				android.R.drawable.ic_menu_info_details);
		add(menu, Commands.CMD_CHANGE_PASSWORD,
				R.string.txt_change_password_command).setIcon(
				android.R.drawable.ic_menu_manage);
		add(menu, Commands.CMD_SETTINGS, R.string.txt_settings_command).setIcon(
				android.R.drawable.ic_menu_preferences);
		add(menu, Commands.CMD_UNDO, R.string.txt_undo_delete_command)
				.setIcon(android.R.drawable.ic_menu_rotate);
		add(menu, Commands.CMD_REGISTER, R.string.txt_register_command).setIcon(
				android.R.drawable.ic_menu_compass);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case Commands.CMD_ABOUT: {
			showDialog(ABOUT_DIALOG);
			break;
		}
		case Commands.CMD_CHANGE_PASSWORD: {
			showDialog(CURRENT_PASSWORD_DIALOG);
			break;
		}
		case Commands.CMD_SETTINGS: {
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}
		case Commands.CMD_UNDO: {
			cmdUndoDelete();
			break;
		}
		case Commands.CMD_REGISTER: {
			DrmModel.getInstance().ShowRegisterActivity(this);
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
		}
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Without a memory card, change password is disabled and undo hidden. With a card, undo
		// shows only when the trash manager can undo. Register is hidden once the app is
		// registered.
		boolean sdcardMounted = Model.isSdcardMounted();
		menu.setGroupEnabled(Commands.CMD_CHANGE_PASSWORD, sdcardMounted);
		menu.setGroupVisible(Commands.CMD_UNDO, sdcardMounted);
		if (sdcardMounted) {
			menu.setGroupVisible(Commands.CMD_UNDO, getTrashManager()
					.canUndo());
		}
		menu
				.setGroupVisible(Commands.CMD_REGISTER, !DrmModel.getInstance()
						.IsRegistered());
		return true;
	}

	protected TrashManager getTrashManager() {
		return App.getInstance(this).getTrashManager();
	}

	/**
	 * The item id and its former parent are read from the trash manager before undo is called.
	 * Both are reopened afterwards to build the message, and a parent id of 0 is shown as the app
	 * name. An IOException at any step shows the no-item-restored toast instead.
	 */
	private void cmdUndoDelete() {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			TrashManager tm = getTrashManager();
			int itemId = tm.getLastUndoItemId();
			int oldParentId = tm.getItemParent(itemId);
			tm.undo(s);
			MItem item = s.OpenItemL(itemId);
			MItem parent = s.OpenItemL(oldParentId);
			String parentName = (parent.Id() == 0) ? getString(R.string.app_name)
					: parent.Name();
			String output = String.format(Locale.getDefault(),
					getString(R.string.txt_item_restored_message), item.Name(),
					parentName);
			Toast.makeText(this, output, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, R.string.txt_no_item_restored_message,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * On IOException the failure toast is shown and the method returns, with the finally block
	 * still closing the session. The success toast follows only a completed ChangePasswordL.
	 */
	private void cmdChangePassword(String part1) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			s.ChangePasswordL(part1);
		} catch (IOException e) {
			Toast.makeText(this, R.string.txt_password_not_changed_message,
					Toast.LENGTH_SHORT).show();
			return;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		int toastStrId;
		toastStrId = R.string.txt_password_changed_message;
		Toast.makeText(this, toastStrId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A user's negative result opens the web address; onPrepareDialog gives button2 its web label.
	 */
	private final OkCancelDialog.OnOkCancelDialogResult mAboutObserver = new OkCancelDialog.OnOkCancelDialogResult() {
		public void onOkCancelDialogResult(boolean result, boolean isUserAction) {
			if (isUserAction && !result) {
				openUrl(getWebAddress());
			}
		}
	};

	/**
	 * Checks the entered text in its own session. A match opens the new-password dialog, a
	 * mismatch opens the wrong-password error, and an IOException ends the chain with a toast.
	 * Non-user results and null text do nothing.
	 */
	private final InputDialog.OnInputDialogResult mOnCurrentPasswordObserver = new InputDialog.OnInputDialogResult() {
		public void onInputDialogResult(String text, boolean isUserAction) {
			// response to the current password dialog
			if (isUserAction && text != null) {
				Model.Session s = null;
				boolean isValid = false;
				try {
					s = Model.getInstance().SessionL(BaseCommandsActivity.this);
					isValid = s.CheckPassword(text);
				} catch (IOException e) {
					Toast.makeText(BaseCommandsActivity.this, R.string.txt_password_not_changed_message,
							Toast.LENGTH_SHORT).show();
					return;
				} finally {
					if (s != null) {
						s.close();
					}
				}
				if (isValid) {
					showDialog(INPUT_PASSWORD_DIALOG);
				} else {
					showDialog(WRONG_CURRENT_PASSWORD_DIALOG);
				}
			}
		}
	};

	/**
	 * Mismatched entries show the mismatch error, and an empty matching password asks for
	 * confirmation first. For example, 1234 and 1234 change the password, while 1234 and 123 do
	 * not.
	 */
	private final InputPasswordWithConfirmationDialog.OnInputPasswordWithConfirmationDialog mOnInputPasswordObserver = new InputPasswordWithConfirmationDialog.OnInputPasswordWithConfirmationDialog() {
		public void onInputPasswordWithConfirmationDialogResult(String part1,
				String part2, boolean isUserAction) {
			if (isUserAction && part1 != null) {
				if (!part1.equals(part2)) {
					showDialog(PASSWORDS_DO_NOT_MATCH_DIALOG);
				} else {
					if (part1.equals("")) {
						showDialog(EMPTY_PASSWORD_DIALOG);
					} else {
						cmdChangePassword(part1);
					}
				}
			}
		}
	};

	private final ErrorDialog.OnErrorDialogResult mWrongPasswordObserver = new ErrorDialog.OnErrorDialogResult() {
		public void onErrorDialogResult(boolean isUserAction) {
			if (isUserAction) {
				showDialog(CURRENT_PASSWORD_DIALOG);
			}
		}
	};

	private final ErrorDialog.OnErrorDialogResult mPasswordsNotMatchObserver = new ErrorDialog.OnErrorDialogResult() {
		public void onErrorDialogResult(boolean isUserAction) {
			if (isUserAction) {
				showDialog(INPUT_PASSWORD_DIALOG);
			}
		}
	};

	/**
	 * Confirming saves the empty password; declining reopens the new-password dialog.
	 */
	private final OkCancelDialog.OnOkCancelDialogResult mEmptyPasswordObserver = new OkCancelDialog.OnOkCancelDialogResult() {
		public void onOkCancelDialogResult(boolean result, boolean isUserAction) {
			if (isUserAction) {
				if (!result) {
					showDialog(INPUT_PASSWORD_DIALOG);
				} else {
					cmdChangePassword("");
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ABOUT_DIALOG: {
			dialog = OkCancelDialog.create(this,
					getString(R.string.txt_about_title), getBodyText(),
					mAboutObserver, true);
			break;
		}
		case CURRENT_PASSWORD_DIALOG: {
			// The current password field uses numeric input.
			dialog = InputDialog.create(this,
					R.string.txt_check_password_prompt,
					InputType.TYPE_CLASS_NUMBER,
					mOnCurrentPasswordObserver);
			break;
		}
		case WRONG_CURRENT_PASSWORD_DIALOG: {
			dialog = ErrorDialog.create(this, R.string.txt_error_title,
					R.string.txt_wrong_password_error, mWrongPasswordObserver);
			break;
		}
		case INPUT_PASSWORD_DIALOG: {
			dialog = InputPasswordWithConfirmationDialog.create(this,
					getString(R.string.txt_change_password_command),
					mOnInputPasswordObserver);
			break;
		}
		case PASSWORDS_DO_NOT_MATCH_DIALOG: {
			dialog = ErrorDialog.create(this, R.string.txt_error_title,
					R.string.txt_passwords_dont_match_error,
					mPasswordsNotMatchObserver);
			break;
		}
		case EMPTY_PASSWORD_DIALOG: {
			dialog = OkCancelDialog.create(this, R.string.txt_attention_title,
					R.string.txt_empty_password_query, mEmptyPasswordObserver);
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	private static final String VER = "1.06";

	private String getBodyText() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		StringBuilder sb = new StringBuilder();
		sb.append("Handy Safe").append(
				"\n");
		sb.append("Ver ").append(VER).append('\n');
		sb.append("IMEI: ");
		String s = telManager.getDeviceId();
		sb.append(s = s == null ? "\n" : s + "\n");
		sb.append("IMSI: ");
		s = telManager.getSubscriberId();
		sb.append(s = s == null ? "\n" : s + "\n");
		sb.append('\n');
		sb.append("Copyright \u00A9 2005-");
		Time time = new Time();
		time.setToNow();
		sb.append(time.year);
		sb.append("\n");
		sb.append("Example Soft\n");
		sb.append("Example Software Group\n");
		sb.append("Smartphones software company\n");
		sb.append("Web: http://vault-app.example\n");
		sb.append("Support: http://vault-app.example/support\n");
		sb.append("Handy Safe Desktop: http://vault-app.example/desktop/download");
		return sb.toString();
	}

	
	/**
	 * onCreateDialog runs once per id, while onPrepareDialog runs before each show, so the web
	 * label and info icon are set here on every display. The dialog must contain a Button with id
	 * button2 and an ImageView with id icon, or this code throws.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case ABOUT_DIALOG: {
			((Button) dialog.findViewById(android.R.id.button2))
					.setText(R.string.txt_web_softkey);
			((ImageView) dialog.findViewById(android.R.id.icon))
					.setImageResource(android.R.drawable.ic_dialog_info);
			break;
		}
		}
	}

	private String getWebAddress() {
		return "http://www.vault-app.example";
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task instead of on this activity's stack.
	 */
	private void openUrl(String webAddress) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
