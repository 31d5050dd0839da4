/*
 * Builds and handles the context menu for one field of a card, where position 0 is the card name,
 * 1 to FieldCount are the fields and any higher position is the note. The menu offers edit only
 * while the sd card is mounted, call and SMS for phone fields, open for values that look like web
 * addresses, and copy always. A selected command reads the field's value and turns it into a call,
 * SMS, browser, clipboard or edit action.
 */
package com.alnetra.handysafe.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.TSafeFieldType;

public class CardFieldContextMenuUtils {
	public static void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo, int aIndex, Activity aCtx, MItem aCard) {
		MCard card = (MCard)aCard;
		menu.setHeaderTitle(getPromptByIndex(aIndex, card, aCtx));
		if (Model.isSdcardMounted()) {
			BaseCommandsActivity.add(menu, Commands.CMD_EDIT, R.string.txt_edit_command);
		}
		if (getFieldTypeByIndex(aIndex, card) == TSafeFieldType.ESafeFieldPhone) {
			BaseCommandsActivity.add(menu, Commands.CMD_CALL, R.string.txt_call_command);
			BaseCommandsActivity.add(menu, Commands.CMD_CREATE_SMS, R.string.txt_sms_command);
		}
		String value = getValueByIndex(aIndex, card);
		if (value.indexOf("http://") >= 0 || value.indexOf("www.") == 0) {
			BaseCommandsActivity.add(menu, Commands.CMD_OPEN_URL, R.string.txt_url_command);
		}
		BaseCommandsActivity.add(menu, Commands.CMD_COPY_TEXT, R.string.txt_copy_text_command);

	}
	
	public static boolean onContextItemSelected(MenuItem item, int aIndex, Activity aCtx, MItem aCard) {
	     // Unknown ids return false, so the calling activity falls back to its superclass handler.
	     boolean consumed = true;
	     switch (item.getItemId()) {
	       case Commands.CMD_EDIT:
	          editItem(aIndex, aCard.Id(), aCtx);
	          break;
	       case Commands.CMD_CALL:
	     	  callItem(getValueByIndex(aIndex, (MCard)aCard), aCtx);
	    	   break;
	       case Commands.CMD_CREATE_SMS:
	     	  sendSmsToItem(getValueByIndex(aIndex, (MCard)aCard), aCtx);
	          break;
	       case Commands.CMD_OPEN_URL:
	        openItemAsUrl(getValueByIndex(aIndex, (MCard)aCard), aCtx);
	          break;
	       case Commands.CMD_COPY_TEXT:
	          copyItemToClipboard(getValueByIndex(aIndex, (MCard)aCard), aCtx);
	          break;
	       default:
	          consumed = false;
	          break;
	     }
	     return consumed;
	}

	// index 0 is the card name, indexes past the last field are the note
	private static int getFieldTypeByIndex(int aIndex, MCard aCard) {
		// For a card with 3 fields, index 2 gives FieldType(1) and index 4 takes the note branch.
		return (aIndex == 0) ? 0 : (aIndex > aCard.FieldCount()) ? 5 : aCard.FieldType(aIndex - 1);
	}

	public static String getValueByIndex(int aIndex, MCard aCard) {
		return (aIndex == 0) ? ((MItem)aCard).Name() : (aIndex > aCard.FieldCount()) ? aCard.Note() : aCard.Value(aIndex - 1);
	}

	public static String getPromptByIndex(int aIndex, MCard aCard, Context aCtx) {
		return (aIndex == 0) ? aCtx.getString(R.string.txt_card_name_label) : (aIndex > aCard.FieldCount()) ? aCtx.getString(R.string.txt_note_label) : aCard.Prompt(aIndex - 1);
	}

	private static void copyItemToClipboard(String aValue, Activity aActivity) {
		ClipboardManager cbm = (ClipboardManager) aActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setText(aValue);
	}

	private static void openItemAsUrl(String aValue, Activity aActivity) {
		String url = aValue.indexOf("http://") < 0 ? "http://".concat(aValue) : aValue;
		aActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}	
	
	private static void sendSmsToItem(String aValue, Activity aActivity) {
     Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+aValue));
     dial.putExtra("sms_body","");
     // Setting only the type would clear the sms: data, so data and type are set together.
     dial.setDataAndType(dial.getData(), "vnd.android-dir/mms-sms");
     aActivity.startActivity(dial);
	}
	
	private static void callItem(String aValue, Activity aActivity) {
		// ACTION_CALL places the call directly rather than opening the dialer with the number.
		aActivity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+aValue)));
}
	 public static void editItem(int aIndex, int aCardId, Activity aActivity) {
	    Intent intent = new Intent(aActivity, EditCardActivity.class);
	    intent.putExtra("com.alnetra.editcardactivity.card_id", aCardId);
	    // Passes the same position numbering used for the menu, with 0 for the name.
	    intent.putExtra("com.alnetra.editcardactivity.field_index", aIndex);
	   aActivity.startActivity(intent);
	   }

}
