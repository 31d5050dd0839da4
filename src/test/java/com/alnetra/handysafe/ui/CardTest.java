/*
 * The tests drive the screens the way a user would, through the base class helpers. createDatabase
 * gives the root explorer with the initial items, and taps, numbered menu commands, dialog answers
 * and returnResult carry each test from screen to screen. After the screens act, the stored card
 * is read back through open in its own session, so both what shows and what was saved are checked.
 * Screens that finish are passed to destroy, so their closing steps run before the checks.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.gfx.CardView;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;

import org.junit.Test;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** New cards and templates, the card screen, the details and the editor. */
public class CardTest extends AppTestBase {

	/**
	 * Uses a session of its own and closes it in finally even when OpenItemL throws, so the read
	 * does not depend on any screen's session.
	 */
	static MItem open(Context aCtx, int aId) throws Exception {
		Model.Session s = Model.getInstance().SessionL(aCtx);
		try {
			return s.OpenItemL(aId);
		} finally {
			s.close();
		}
	}

	/**
	 * Reads the id from the adapter's item, so it reflects the list as currently loaded.
	 */
	static int idOf(ItemActivity aActivity, String aName) {
		return ((MItem) aActivity.getAdapter().getItem(position(aActivity, aName))).Id();
	}

	/** The card screen of the card named aName, opened by a tap in the explorer. */
	static CardActivity openCard(ExplorerActivity aExplorer, String aName) {
		tap(aExplorer, aName);
		// next asserts that the tap started CardActivity before starting it.
		return next(aExplorer, CardActivity.class);
	}

	@Test
	public void newCardFromStandardTemplate() throws Exception {
		ExplorerActivity root = createDatabase();
		// Command 101 of the explorer leads to the template picker, as next asserts.
		menu(root, 101);
		SelectTemplateActivity picker = next(root, SelectTemplateActivity.class);
		GridView standard = (GridView) picker.findViewById(R.id.gridview1);
		assertEquals(4, standard.getAdapter().getCount());
		int web = 0;
		// The grid rows are maps with a "text" key; the index of "Web login" is searched for
		// rather than assumed.
		while (!((HashMap<?, ?>) standard.getAdapter().getItem(web)).get("text").equals("Web login")) {
			web++;
		}
		standard.performItemClick(null, web, web);
		// The picker's result code goes back to the explorer, which then starts the editor.
		returnResult(root, picker);
		EditCardActivity editor = next(root, EditCardActivity.class);
		android.widget.LinearLayout lines = (android.widget.LinearLayout) editor.findViewById(R.id.edit_card);
		// name, Address, Login, Password, note
		assertEquals(5, lines.getChildCount());
		((EditText) lines.getChildAt(0).findViewById(0)).setText("My mail");
		((EditText) lines.getChildAt(3).findViewById(3)).setText("pa55");
		editor.findViewById(R.id.SaveButton).performClick();
		destroy(editor);
		assertArrayEquals(new String[] {"Personal", "My mail", "Web mail", "Templates"}, names(root));
		MCard card = (MCard) open(root, idOf(root, "My mail"));
		assertEquals("Password", card.Prompt(2));
		assertEquals("pa55", card.Value(2));
		assertEquals(6, card.FieldType(2));
	}

	@Test
	public void newTemplateAndSaveAsTemplateFillTheCustomTab() throws Exception {
		ExplorerActivity root = createDatabase();
		// Command 102 of the explorer opens a blank editor titled as the template editor.
		menu(root, 102);
		EditCardActivity blank = next(root, EditCardActivity.class);
		assertEquals(blank.getString(R.string.txt_edit_template_title), blank.getTitle().toString());
		((EditText) ((android.widget.LinearLayout) blank.findViewById(R.id.edit_card)).getChildAt(0).findViewById(0)).setText("Locker");
		blank.findViewById(R.id.SaveButton).performClick();
		destroy(blank);
		// Save as template from the editor of a card
		CardActivity card = openCard(root, "Web mail");
		card.findViewById(R.id.Button01).performClick();
		EditCardActivity editor = next(card, EditCardActivity.class);
		// Command 21 makes the editor a template editor; Web mail is already stored as a template,
		// because it shows in the custom tab below even though this editor then discards.
		menu(editor, 21);
		assertEquals(editor.getString(R.string.txt_edit_template_title), editor.getTitle().toString());
		editor.findViewById(R.id.DiscardButton).performClick();
		destroy(editor);
		// the editor started again from the intent Save as template left behind
		EditCardActivity again = start(EditCardActivity.class, new Intent(editor.getIntent()));
		assertEquals(editor.getString(R.string.txt_edit_template_title), again.getTitle().toString());
		again.findViewById(R.id.DiscardButton).performClick();
		destroy(again);
		menu(root, 101);
		SelectTemplateActivity picker = next(root, SelectTemplateActivity.class);
		GridView custom = (GridView) picker.findViewById(R.id.gridview2);
		// Custom templates appear in creation order: Locker first, then Web mail.
		assertEquals(2, custom.getAdapter().getCount());
		assertEquals("Locker", ((HashMap<?, ?>) custom.getAdapter().getItem(0)).get("text"));
		assertEquals("Web mail", ((HashMap<?, ?>) custom.getAdapter().getItem(1)).get("text"));
	}

	@Test
	public void cardScreenButtonsAndFieldMenu() throws Exception {
		CardActivity card = openCard(createDatabase(), "Web mail");
		assertEquals("Web mail", card.getTitle().toString());
		Button passwords = (Button) card.findViewById(R.id.Button02);
		assertTrue(passwords.isEnabled());
		passwords.performClick();
		// One click on the passwords button switches its label to the hide command.
		assertEquals(card.getString(R.string.txt_hide_passwords_command), passwords.getText().toString());
		card.findViewById(R.id.Button03).performClick();
		DetailsActivity details = next(card, DetailsActivity.class);
		assertEquals(4, details.getListView().getAdapter().getCount());
		card.findViewById(R.id.Button01).performClick();
		// Only the intent is checked here; the editor itself is never started.
		assertEquals(EditCardActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		// a press on the first field after the name ("Address") gives its field menu
		Gallery gallery = (Gallery) card.findViewById(R.id.cardView);
		CardView view = (CardView) gallery.getSelectedView();
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		boolean found = false;
		// Sends a press every 4 pixels across and 2 down until the stored card's focused field is
		// 1; the assertion below fails if no point hits Address.
		for (int y = 0; y < view.getHeight() && !found; y += 2) {
			for (int x = 0; x < view.getWidth() && !found; x += 4) {
				view.handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				found = view.getFocusedField((MItem) open(card, idOf0(card))) == 1;
			}
		}
		assertTrue(found);
		ContextMenuBuilder items = new ContextMenuBuilder(card);
		// The context menu of the focused field takes the field's prompt as its title.
		card.onCreateContextMenu(items, gallery, new android.widget.AdapterView.AdapterContextMenuInfo(view, 0, 0));
		assertEquals("Address", items.getHeaderTitle().toString());
		assertTrue(items.findItem(33) != null); // www.example.com opens as a URL
		// Command 34 copies the field's value to the clipboard.
		card.onContextItemSelected(contextItem(34, 0));
		ClipboardManager cb = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("www.example.com", cb.getText().toString());
		// screens destroyed (as by a rotation) no longer follow the card
		destroy(details);
		destroy(card);
		// The rename goes through a session of its own after both screens are gone; their
		// unchanged titles show that they stopped following the card.
		Model.Session s = Model.getInstance().SessionL(card);
		try {
			MItem item = s.OpenItemL(idOf0(card));
			item.SetNameL("Mail");
			item.SaveL(s);
		} finally {
			s.close();
		}
		assertEquals("Web mail", card.getTitle().toString());
		assertEquals("Web mail", details.getTitle().toString());
	}

	private static int idOf0(CardActivity aCard) {
		// The card id the screen was started with, or -1 if the intent has none.
		return aCard.getIntent().getIntExtra(CardActivity.CARD_ID, -1);
	}

	@Test
	public void deleteFromCardScreenThenUndo() throws Exception {
		ExplorerActivity root = createDatabase();
		int id = idOf(root, "Web mail");
		CardActivity card = openCard(root, "Web mail");
		// Command 8 asks for confirmation; the positive button deletes the card.
		menu(card, 8);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(card.isFinishing()); // its only card went away
		// Parent 102 is the trash folder.
		assertEquals(102, open(root, id).ParentId());
		// The trash appears in the root as "Deleted Items" once a card is in it.
		assertArrayEquals(new String[] {"Personal", "Templates", "Deleted Items"}, names(root));
		// Command 2 restores the card; the toast names the card and its former place, and the
		// parent returns to 0, the root.
		menu(root, 2);
		assertEquals("Web mail restored to Safe", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(0, open(root, id).ParentId());
	}

	@Test
	public void backgroundPickedOnCardScreenIsStored() throws Exception {
		ExplorerActivity root = createDatabase();
		int id = idOf(root, "Web mail");
		CardActivity card = openCard(root, "Web mail");
		// Command 13 of the card screen leads to the background picker.
		menu(card, 13);
		SelectBackgroundActivity picker = next(card, SelectBackgroundActivity.class);
		GridView grid = (GridView) picker.findViewById(R.id.GridView01);
		assertEquals(12, grid.getAdapter().getCount());
		// A tap at position 5 stores background 6, because the picker returns the id at that
		// position, not the position.
		grid.performItemClick(null, 5, 5);
		returnResult(card, picker);
		assertEquals(6, ((MGraphicalCard) open(root, id)).Background());
	}

	@Test
	public void detailsRowsEditAndFieldMenu() throws Exception {
		ExplorerActivity root = createDatabase();
		// tapped hands back the same explorer, so next can start the screen for Personal.
		ExplorerActivity personal = next(tapped(root, "Personal"), ExplorerActivity.class);
		int id = idOf(personal, "Bank account");
		// The details screen is started directly with the card id, without going through a card
		// screen.
		DetailsActivity details = start(DetailsActivity.class,
				new Intent().putExtra(DetailsActivity.CARD_ID, id));
		ListView list = details.getListView();
		// name, Bank, Account number, Phone, Opened, PIN, note
		assertEquals(7, list.getAdapter().getCount());
		// the plain card of the initial items became a graphical card, fields kept
		MCard card = (MCard) open(details, id);
		assertTrue(card instanceof MGraphicalCard);
		assertEquals("+1 555 0100", card.Value(2));
		// A tap on row 3 starts the editor with field index 3, the same number as the row.
		list.performItemClick(null, 3, 3);
		Intent edit = shadowOf(details).getNextStartedActivity();
		assertEquals(3, edit.getIntExtra(EditCardActivity.FIELD_INDEX_TAG, -1));
		ContextMenuBuilder items = new ContextMenuBuilder(details);
		details.onCreateContextMenu(items, list, new android.widget.AdapterView.AdapterContextMenuInfo(null, 3, 0));
		assertEquals("Phone", items.getHeaderTitle().toString());
		// For the Phone row, 31 makes a call with a tel: URI and 32 opens an sms: URI, each built
		// from the field's value.
		assertTrue(items.findItem(31) != null && items.findItem(32) != null);
		details.onContextItemSelected(contextItem(31, 3));
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+1 555 0100", call.getData().toString());
		details.onContextItemSelected(contextItem(32, 3));
		assertEquals("sms:+1 555 0100", shadowOf(details).getNextStartedActivity().getData().toString());
		// After the delete command is confirmed, the details screen finishes and the card's parent
		// becomes the trash.
		menu(details, Commands.CMD_DELETE);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(102, open(details, id).ParentId());
	}

	@Test
	public void editorChangesLabelsTypesFieldsAndIcon() throws Exception {
		ExplorerActivity root = createDatabase();
		int id = idOf(root, "Web mail");
		EditCardActivity editor = start(EditCardActivity.class, new Intent().putExtra(EditCardActivity.CARD_ID_TAG, id));
		android.widget.LinearLayout lines = (android.widget.LinearLayout) editor.findViewById(R.id.edit_card);
		assertEquals(5, lines.getChildCount()); // name, Address, Login, Password, note
		// relabel "Login" and make it a number
		lines.getChildAt(2).findViewById(R.id.Button01).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		answer(R.id.InputDialogEdit, "User");
		// On the same line, list choice 0 leads to a second list; its item 1 is picked and
		// confirmed with OK, giving type 2 as asserted below.
		lines.getChildAt(2).findViewById(R.id.Button01).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// delete "Address", add a "Phone" field after the name
		lines.getChildAt(1).findViewById(R.id.ImageButton01).performClick();
		lines.getChildAt(0).findViewById(R.id.ImageButton02).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		answer(R.id.InputDialogEdit, "Phone");
		// change the icon through the icon picker
		lines.getChildAt(0).findViewById(R.id.ImageView01).performClick();
		SelectIconActivity icons = next(editor, SelectIconActivity.class);
		((GridView) icons.findViewById(R.id.gridview)).performItemClick(null, 4, 4);
		returnResult(editor, icons);
		// Back press saves: the changes below are read from storage after the editor is destroyed.
		editor.onBackPressed();
		destroy(editor);
		MCard card = (MCard) open(root, id);
		// Three fields remain: the new Phone, the relabelled User and Password.
		assertEquals(3, card.FieldCount());
		assertEquals("Phone", card.Prompt(0));
		assertEquals(2, card.FieldType(0));
		assertEquals("User", card.Prompt(1));
		assertEquals(2, card.FieldType(1));
		// The value of the relabelled field is kept through the change of type.
		assertEquals("user", card.Value(1));
		assertEquals(5, ((MItem) card).IconId());
	}

	@Test
	public void editorSavesOnlyChangedCardsAndDiscardKeepsTheOld() throws Exception {
		ExplorerActivity root = createDatabase();
		int id = idOf(root, "Web mail");
		EditCardActivity editor = start(EditCardActivity.class, new Intent().putExtra(EditCardActivity.CARD_ID_TAG, id));
		// An array, so that the anonymous observer can change the count.
		final int[] saves = {0};
		Model.AbstractModelObserver observer = new Model.AbstractModelObserver() {
			@Override
			public void HandleChangeItemL(MItem aItem) {
				saves[0]++;
			}
		};
		Model.getInstance().RegisterObserverL(observer);
		// Saving an unchanged card sends no change to observers.
		editor.findViewById(R.id.SaveButton).performClick();
		destroy(editor);
		assertEquals(0, saves[0]);
		editor = start(EditCardActivity.class, new Intent().putExtra(EditCardActivity.CARD_ID_TAG, id));
		android.widget.LinearLayout lines = (android.widget.LinearLayout) editor.findViewById(R.id.edit_card);
		((EditText) lines.getChildAt(0).findViewById(0)).setText("Mail");
		// Discard after an edit saves nothing, and the stored name stays the same.
		editor.findViewById(R.id.DiscardButton).performClick();
		destroy(editor);
		assertEquals(0, saves[0]);
		assertEquals("Web mail", open(root, id).Name());
		editor = start(EditCardActivity.class, new Intent().putExtra(EditCardActivity.CARD_ID_TAG, id));
		lines = (android.widget.LinearLayout) editor.findViewById(R.id.edit_card);
		((EditText) lines.getChildAt(3).findViewById(3)).setText("new secret");
		// Command 22 saves the edit: one change notice, and the new value stored at field 2.
		menu(editor, 22);
		destroy(editor);
		assertEquals(1, saves[0]);
		assertEquals("new secret", ((MCard) open(root, id)).Value(2));
	}

	@Test
	public void failedSaveShowsTheNotSavedToast() throws Exception {
		ExplorerActivity root = createDatabase();
		int id = idOf(root, "Web mail");
		EditCardActivity editor = start(EditCardActivity.class, new Intent().putExtra(EditCardActivity.CARD_ID_TAG, id));
		((EditText) ((android.widget.LinearLayout) editor.findViewById(R.id.edit_card)).getChildAt(0).findViewById(0)).setText("Mail");
		// Deleting the storage folder under the open editor makes the save fail, and the not-saved
		// toast appears.
		AppTestBase.delete(new java.io.File(Model.getPathToMemoryCardFolder()));
		editor.findViewById(R.id.SaveButton).performClick();
		destroy(editor);
		assertEquals(editor.getString(R.string.txt_item_not_saved_text), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableCardClosesCardScreenAndEditor() throws Exception {
		createDatabase();
		// Id 12345 is not in the new database; the card screen and the editor both finish while
		// they are being created.
		CardActivity card = start(CardActivity.class, new Intent().putExtra(CardActivity.CARD_ID, 12345));
		assertTrue(card.isFinishing());
		EditCardActivity editor = start(EditCardActivity.class, new Intent().putExtra(EditCardActivity.CARD_ID_TAG, 12345));
		assertTrue(editor.isFinishing());
		destroy(editor);
	}

	/**
	 * Returns the same explorer, so the tap and next fit in one expression.
	 */
	static ExplorerActivity tapped(ExplorerActivity aExplorer, String aName) {
		tap(aExplorer, aName);
		return aExplorer;
	}
}
