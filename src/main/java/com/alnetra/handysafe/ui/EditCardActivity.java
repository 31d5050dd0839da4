/*
 * Edits one card or template as a vertical list of lines (name, fields, note), with a static
 * Metadata table keyed by line handle holding each line's field type, graphical order and
 * graphics. The card is opened through a Model session and laid out by the two populate overloads.
 * It is edited through chains of dialogs whose observers pass along the affected line handle.
 * Nothing is written until the activity finishes, when onDestroy gathers the lines into a fresh
 * graphical card item and saves it if it is new or differs from the opened card. Because mMetadata
 * is static and cleared only on finishing, a recreated activity finds it set and restores its
 * lines from the saved Bundle instead of reopening the card.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MGraphicalField;
import com.alnetra.handysafe.model.MGraphicalMetadata;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.TRecordFormat;
import com.alnetra.handysafe.model.TSafeFieldType;
import com.alnetra.handysafe.ui.LineListControl.CommandObserver;
import com.alnetra.handysafe.ui.LineListControl.ControlFactory;
import com.alnetra.handysafe.ui.LineListControl.LineControl;
import com.alnetra.handysafe.ui.dialogutils.InputDialog;
import com.alnetra.handysafe.ui.dialogutils.InputDialog.OnInputDialogResult;
import com.alnetra.handysafe.ui.dialogutils.SelectItemDialog;
import com.alnetra.handysafe.ui.dialogutils.SelectItemDialog.OnSelectItemDialogResult;

import java.io.IOException;

public class EditCardActivity extends BaseActivity {
	/**
	 * Intent extra with the id of the card to edit; -1 opens a blank template, and a missing extra
	 * reads as 0.
	 */
	static final String CARD_ID_TAG = "com.alnetra.editcardactivity.card_id";
	/**
	 * Intent extra naming the folder that a card opened with CREATE_NEW is placed in.
	 */
	static final String PARENT_FOLDER_ID = "com.alnetra.editcardactivity.parentfolderid";
	/**
	 * Intent extra with the index of the line focused first; -1 focuses no line.
	 */
	static final String FIELD_INDEX_TAG = "com.alnetra.editcardactivity.field_index";
	/**
	 * Intent extra that, when true, turns the opened card into a copy: its id is reset to -1 and
	 * onDestroy saves it without comparing.
	 */
	static final String CREATE_NEW = "com.alnetra.editcardactivity.createnew";
	
	/**
	 * Dialog ids for showDialog; the two wizard ids belong to the add-field flow, the others to
	 * changing an existing line.
	 */
	private static final int SELECT_ACTION_DIALOG = 0;
	private static final int SELECT_TYPE_DIALOG = 1;
	private static final int INPUT_LABEL_DIALOG = 2;
	private static final int SELECT_TYPE_WIZARD = 3;
	private static final int INPUT_LABEL_WIZARD = 4;
	
	/**
	 * Per-line type, order and graphics, keyed by line handle. It is static, so it outlives a
	 * configuration change; null means the editor must be built from the stored card.
	 */
	private static Metadata mMetadata;
	
	/**
	 * The card as opened; onDestroy compares the edited lines against it and copies its id and
	 * parent to the saved item.
	 */
	private MGraphicalCard mCard;
	private LineListControl mListControl;
	/**
	 * Whether finishing writes the card; set by Save and Discard and cleared when the card or its
	 * saved lines cannot be loaded.
	 */
	private boolean mNeedToSave;
	
	/**
	 * Each observer holds the line handle its dialog acts on, which is saved across recreation in
	 * onSaveInstanceState.
	 */
	private final SelectActionDialogObserver mSelectActionObserver = new SelectActionDialogObserver();
	private final SelectTypeDialogObserver mSelectTypeObserver = new SelectTypeDialogObserver();
	private final InputLabelDialog mInputLabelDialogObserver = new InputLabelDialog();
	private final SelectTypeWizardObserver mSelectTypeWizardObserver = new SelectTypeWizardObserver();
	private final InputLabelWizardObserver mInputLabelWizard = new InputLabelWizardObserver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNeedToSave = true;
		
		setContentView(R.layout.edit_card);
		final LinearLayout l = (LinearLayout)findViewById(R.id.edit_card);
		// Clears the list container; the lines are added later in onPostCreate.
		l.removeAllViews();
		
		final Button saveButton = (Button)findViewById(R.id.SaveButton);
		saveButton.setOnClickListener(mSaveObserver);
		final Button discardButton = (Button)findViewById(R.id.DiscardButton);
		discardButton.setOnClickListener(mDiscardObserver);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Null static metadata means a fresh start, so the card is read and laid out; otherwise
		// the activity was recreated and its lines come back from the Bundle.
		if (mMetadata == null) {
			setup();
			final int fieldIndex = getFieldIndex();
			// Focuses the line given by FIELD_INDEX_TAG (line 0, the name, by default) and selects
			// its text so typing replaces it. -1, which Save as template leaves, focuses none.
			if ( mCard != null && 0 <= fieldIndex && fieldIndex < mListControl.countLines() ) {
				final EditText e = mListControl.getLine(fieldIndex).getValueControl();
				if ( e != null ) {
					e.requestFocus();
					e.selectAll();
				}
			}
			
		}
		else {
			// The card is reopened for its id, parent and original values, but the displayed lines
			// come from the Bundle, not from the card.
			mCard = openCard(getCardId());
			final LinearLayout layout = (LinearLayout)findViewById(R.id.edit_card);
			mListControl = new LineListControl(layout, mCommandObserver);
			try {
				mListControl.populateFromBundle(this, savedInstanceState);
			}
			catch (IOException e) {
				// If the saved lines cannot be restored, the editor is left empty rather than half
				// filled, and closing it saves nothing.
				layout.removeAllViews();
				mNeedToSave = false;
				e.printStackTrace();
			}
		}
		// A card that cannot be read leaves nothing to edit or save.
		if (mCard == null) {
			mNeedToSave = false;
			finish();
			return;
		}
		updateTitle();
		
		updateButtons(Model.isSdcardMounted());
	}
	
	
	/**
	 * The Save button is enabled only while the SD card is reported as mounted.
	 */
	protected void updateButtons(boolean aIsMounted) {
		final Button saveButton = (Button)findViewById(R.id.SaveButton);
		saveButton.setEnabled(aIsMounted);
	}

	private void updateTitle() {
		final MItem item = (MItem)mCard;
		// Cards stored in the template folder get the template title; all others get the card
		// title.
		if ( item.ParentId() == ModelDef.KSyncUidTemplateFolder) {
			setTitle(R.string.txt_edit_template_title);
		}
		else {
			setTitle(R.string.txt_edit_card_title);
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog res = null;
		switch (id) {
		case SELECT_ACTION_DIALOG:
			res = SelectItemDialog.create(this, R.string.txt_select_action_title, getSelectActionArray(), mSelectActionObserver, -1);
			break;
		case SELECT_TYPE_DIALOG:
		{
			final int fieldHandle = mSelectActionObserver.getFieldHandle();
			final int fieldType = mMetadata.Entry(fieldHandle).Type();
			res = SelectItemDialog.create(this, R.string.txt_select_field_type_prompt, getSelectFieldTypeArray(), mSelectTypeObserver, TSafeFieldType.getIndexByType(fieldType));
		} 
			break;
		case SELECT_TYPE_WIZARD:
		    res = SelectItemDialog.create(this, R.string.txt_select_field_type_prompt, getSelectFieldTypeArray(), mSelectTypeWizardObserver, -1);
		    break;
		case INPUT_LABEL_DIALOG:
			res = InputDialog.create(this, R.string.txt_name_prompt, 0, mInputLabelDialogObserver);
			break;
		case INPUT_LABEL_WIZARD:
			res = InputDialog.create(this, R.string.txt_name_prompt, 0, mInputLabelWizard);
			break;
		default:
			res = super.onCreateDialog(id);
			break;
		}
		return res;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every show, so the label prompt is refilled with the chosen
		// line's current label, fully selected for overwriting.
		if ( id == INPUT_LABEL_DIALOG && mListControl != null) {
			final EditText et = (EditText)dialog.findViewById(R.id.InputDialogEdit);
			String text = mListControl.getLine(mListControl.handle2Index( mInputLabelDialogObserver.getFieldHandle())).getLabel();
			et.setText(text);
			et.setSelection(0, text.length());
		}
	}

	/**
	 * The order must match TSafeFieldType's index mapping, since the chosen index is turned into a
	 * type by getTypeByIndex.
	 */
	private String[] getSelectFieldTypeArray() {
		return new String[] {
			getString(R.string.txt_text_field_command),
			getString(R.string.txt_number_field_command),
			getString(R.string.txt_date_field_command),
			getString(R.string.txt_password_field_command)
			};
	}
	
	/**
	 * Index 0 leads to the type dialog and index 1 to the label prompt in
	 * SelectActionDialogObserver.
	 */
	private String[] getSelectActionArray() {
		return new String[] {
			getString(R.string.txt_change_field_type_command),
			getString(R.string.txt_edit_label_command)
			};
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mSelectActionObserver.onSaveInstanceState(outState);
		mSelectTypeObserver.onSaveInstanceState(outState);
		mInputLabelDialogObserver.onSaveInstanceState(outState);
		mSelectTypeWizardObserver.onSaveInstanceState(outState);
		mInputLabelWizard.onSaveInstanceState(outState);
		if (mListControl != null) {
			mListControl.saveToBundle(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mSelectActionObserver.onRestoreInstanceState(savedInstanceState);
		mSelectTypeObserver.onRestoreInstanceState(savedInstanceState);
		mInputLabelDialogObserver.onRestoreInstanceState(savedInstanceState);
		mSelectTypeWizardObserver.onRestoreInstanceState(savedInstanceState);
		mInputLabelWizard.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving happens only when the activity really finishes, not on a configuration change,
		// where the static metadata must survive.
		if (isFinishing() ) {
			if (mNeedToSave) {
				if (Model.isSdcardMounted()) {
					// A new item is filled from the lines and given the opened card's id and
					// parent, so it is saved under the same id and folder; for a copy or a new
					// template that id is -1.
					MItem item = Model.getInstance().NewItemL(TRecordFormat.EFormatGraphicalCard);
					gather((MGraphicalCard)item, mListControl);
					final MItem prevItem = (MItem)mCard;
					item.SetParentId(prevItem.ParentId());
					item.SetId(prevItem.Id());
					
					// An existing card is written only if its content changed; a create-new card
					// is always written.
					if ( isCreateNew()  || !ModelUtils.Compare((MCard)mCard, (MCard)item) ) {
						// Save item
						Model.Session s = null;
						try {
							s = Model.getInstance().SessionL(this);
							item.SaveL(s);
						} catch (IOException e) {
							// A failed save is reported by a toast; the activity is finishing
							// either way.
							showErrorToast();
							e.printStackTrace();
						}
						finally {
							if (s != null) s.close();
						}
					}
				}
			}
			// Cleared so the next editor starts by reading its card.
			mMetadata = null;
		}
	}

	private void showErrorToast() {
		Toast.makeText(this, R.string.txt_item_not_saved_text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the icon picker started by changeIcon; any result code other than -1
		// is taken as the icon id and applied to the name line and the metadata foreground.
		if ( requestCode == 0 && resultCode != -1 ) {
			mListControl.getLine(0).setIcon(resultCode);
			mMetadata.SetForeground(resultCode);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		BaseCommandsActivity.add(menu, Commands.CMD_SAVE_AS_TEMPLATE, R.string.txt_save_as_template_command).setIcon(android.R.drawable.ic_menu_set_as);
		BaseCommandsActivity.add(menu, Commands.CMD_SAVE, R.string.txt_save_command).setIcon(android.R.drawable.ic_menu_save);
		BaseCommandsActivity.add(menu, Commands.CMD_DISCARD, R.string.txt_discard_command).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean res;
		switch(item.getItemId() ) {
		// Save and Discard only set the flag and finish; the writing happens in onDestroy.
		case Commands.CMD_SAVE_AS_TEMPLATE:
			cmdSaveAsTemplate();
			res = true;
			break;
		case Commands.CMD_SAVE:
			mNeedToSave = true;
			finish();
			res = true;
			break;	
		case Commands.CMD_DISCARD:
			mNeedToSave = false;
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final MItem item = (MItem)mCard;
		
		boolean sdCardIsMounted = Model.isSdcardMounted();
		// Save as template is offered only for a card that is not already a template, with the SD
		// card mounted and the model allowing another card or template.
		menu.setGroupEnabled(Commands.CMD_SAVE_AS_TEMPLATE, item.ParentId() != ModelDef.KSyncUidTemplateFolder 
				&& sdCardIsMounted 
				&& Model.getInstance().canCreateCardOrTemplate(this));
		menu.setGroupEnabled(Commands.CMD_SAVE, sdCardIsMounted);
		return true;
	}

	

	/**
	 * Stores the current lines as a new template (id -1 in the template folder). It then rewrites
	 * the launching intent to point at that template, with no focused line and no create-new flag,
	 * and rebuilds the editor from it. From then on the activity edits the template, and onDestroy
	 * compares against it.
	 */
	private void cmdSaveAsTemplate() {
		final MItem item = Model.getInstance().NewItemL(TRecordFormat.EFormatGraphicalCard);
		gather((MGraphicalCard)item, mListControl);
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			item.SetParentId(ModelDef.KSyncUidTemplateFolder);
			item.SetId(-1);
			item.SaveL(s);
			getIntent().putExtra(CARD_ID_TAG, item.Id());
			getIntent().putExtra(PARENT_FOLDER_ID, ModelDef.KSyncUidTemplateFolder);
			getIntent().putExtra(FIELD_INDEX_TAG, -1);
			getIntent().putExtra(CREATE_NEW, false);
			
			setup();
			updateTitle();
		} catch (IOException e) {
			showErrorToast();
			e.printStackTrace();
		}
		finally {
			if ( s != null ) s.close();
		}
	}

	/**
	 * Line callbacks from LineListControl; each identifies its line by handle.
	 */
	private final CommandObserver mCommandObserver = new CommandObserver() {
		
		public void removeItem(int aHandle) {
			// Entry and line are removed together so every line keeps a matching metadata entry.
			mMetadata.DeleteEntry(aHandle);
			mListControl.removeLine(mListControl.handle2Index(aHandle));
		}
		
		public void moveItem(int aHandle, boolean aDown) {
			Toast.makeText(EditCardActivity.this, "moveItem: " + aHandle, Toast.LENGTH_SHORT).show();
			
		}
		
		public void changeLabel(int aHandle) {
			// A label tap opens the action choice; the handle is passed from observer to observer
			// to whichever dialog follows.
			mSelectActionObserver.setFieldHandle(aHandle);
			showDialog(SELECT_ACTION_DIALOG);
		}

		public void changeIcon(int aHandle) {
            startActivityForResult(new Intent(EditCardActivity.this, SelectIconActivity.class), 0);
			
		}

		public void addItem(int aHandleAfter) {
			// The new field is inserted after this line once both the type dialog and the label
			// dialog complete.
			mSelectTypeWizardObserver.setFieldHandle(aHandleAfter);
			showDialog(SELECT_TYPE_WIZARD);
		}
	};
	private final ControlFactory nameFactory = new ControlFactory() {
		public View create() {
			return getLayoutInflater().inflate(R.layout.edit_card_title, null);
		}
	};
	private final ControlFactory fieldFactory = new ControlFactory() {
		public View create() {
			return getLayoutInflater().inflate(R.layout.edit_card_field, null);
		}
	};
	private final ControlFactory noteFactory = new ControlFactory() {
		public View create() {
			return getLayoutInflater().inflate(R.layout.edit_card_note, null);
		}
	};

	/**
	 * Maps the factory ids used by appendLine and insertLine here (0 name, 1 field, 2 note) to
	 * inflaters; any other id fails with an AssertionError.
	 */
	LineListControl.ControlFactory getFactory(int aFactoryId) {
		final LineListControl.ControlFactory res;
		switch (aFactoryId) {
		case 0:
			res = nameFactory;
			break;
		case 1:
			res = fieldFactory;
			break;
		case 2:
			res = noteFactory;
			break;
		default:
			throw new AssertionError("No such factory:" + aFactoryId);
		}
		return res;
	}

	private void setup() {
		// A fresh Metadata comes first because both populate overloads add entries to it.
		mMetadata = new Metadata();
		mCard = openCard(getCardId());
		final MCard card =(MCard)mCard; 
		// If openCard failed, nothing is laid out and onPostCreate finishes.
		if (card != null) {
			final LinearLayout layout = (LinearLayout)findViewById(R.id.edit_card);
			// Clears the container so a rerun from cmdSaveAsTemplate does not stack a second set
			// of lines.
			layout.removeAllViews();
			mListControl = new LineListControl(layout, mCommandObserver);
			final LineListControl control = mListControl;
			populate(card, control);
			populate((MGraphicalCard)card, control);
			control.invalidate();
		}
	}
	
	/**
	 * Lays out the lines in this order: the name (factory 0, text type), one line per card field
	 * (factory 1), then the note (factory 2, note type). Each line gets a metadata entry in the same
	 * order. This must run before the MGraphicalCard overload, which looks these lines up by
	 * index.
	 */
	private void populate(MCard card, LineListControl control) {
		// The name line has no label, with the item name as value and the item icon.
		final LineControl lc = control.appendLine(this, 0, null, ((MItem)card).Name(), ((MItem)card).IconId());
		
		lc.setLabelType(TSafeFieldType.ESafeFieldText);
		Metadata.MetadataEntry entry = mMetadata.NewEntryL(lc.getHandle());
		entry.SetType(TSafeFieldType.ESafeFieldText);
		final int count = card.FieldCount();
		for ( int i = 0; i < count; ++i ) {
			LineControl lineControl = control.appendLine(this, 1, card.Prompt(i), card.Value(i), -1);
			lineControl.setLabelType(card.FieldType(i));
			entry = mMetadata.NewEntryL(lineControl.getHandle());
			entry.SetType(card.FieldType(i));
		}
		// The note line is always added, even when empty, so the last line is the note and the
		// line count matches the graphical field count.
		LineControl note = control.appendLine(this, 2, "", card.Note(), -1);
		entry = mMetadata.NewEntryL(note.getHandle());
		entry.SetType(TSafeFieldType.ESafeFieldNote);
		// The background 0 set here is replaced by the graphical overload with the card's own
		// colours.
		mMetadata.SetForegroundAndBackground(((MItem)card).IconId(), 0);
		
	}

	private void populate(MGraphicalCard card, LineListControl control) {
		// A graphical card also stores the name and note as fields, so it must have exactly two
		// more graphical fields than card fields.
		if( card.GraphicalFieldCount() != ((MCard)card).FieldCount() + 2) throw new AssertionError("Not consistent");

		final int count = card.GraphicalFieldCount();
		for ( int i = 0; i < count; ++i ) {
			final int order = card.FieldOrder(i);
			final int lineIndex;
			switch ( order ) {
			case 0:
				lineIndex = count - 1;
				break;
			case 1:
				lineIndex = 0;
				break;
			default:
				lineIndex = order - 1; 
			}
			final LineControl lineControl = control.getLine(lineIndex);
			final int handle = lineControl.getHandle();
			final Metadata.MetadataEntry entry = mMetadata.Entry(handle);
			// The entry remembers which graphical field its line came from; gather uses this to
			// keep the stored order.
			entry.SetGraphicalOrder(i);
			final MGraphicalMetadata graphics = card.Field(i).Graphics();
			// Lines backed by graphics cannot be deleted; only plain fields get an enabled delete
			// button.
			if (graphics != null) {
				entry.SetL(graphics);
				lineControl.setDeleteButtonEnabled(false);
			}
			else {
				lineControl.setDeleteButtonEnabled(true);
			}
			
		}
		mMetadata.SetForegroundAndBackground(card.Foreground(), card.Background());
	
	}

	/**
	 * Rebuilds a graphical card from the lines. Slots come from the metadata's graphical order
	 * array, and lines without a graphical field are placed in the free slots. Each slot's line
	 * then becomes a field whose order comes from its line position.
	 */
	private void gather(MGraphicalCard card, LineListControl control) {

		final int count = control.countLines();
		final int[] graphicalOrder = mMetadata.GetGraphicalOrderL();
		int cardFields = -1;
		
		// Append all handles without a graphical order from the first free slot on
		for (int i = 0; i < count; ++i) {
			// A zero in the array marks the first free slot.
			if ( graphicalOrder[i] == 0 ) {
				cardFields = i;
				break;
			}
		}
		for ( int i = 0; i < count; ++i) {
			final int handle = control.getLine(i).getHandle(); 
			final Metadata.MetadataEntry entry = mMetadata.Entry(handle);
			// Entries still at -1 have no graphical field yet; their handles fill the free slots
			// in on-screen order.
			if ( entry.GraphicalOrder() == -1 ) {
				graphicalOrder[cardFields++] = handle;
			}
		}
		final SparseIntArray orders = new SparseIntArray();
		for ( int i = 0; i < count; ++i) {
			final int handle = graphicalOrder[i];
			final Metadata.MetadataEntry  entry = mMetadata.Entry(handle);
			final int lineIndex = control.handle2Index(handle);
			final LineControl line = control.getLine(lineIndex);
			int order = lineIndex + 1;
			if (lineIndex == 0) { 
				order = 1;
			}
			if ((lineIndex == (count - 1)) && ( entry.Type() == TSafeFieldType.ESafeFieldNote) ) {
				order = 0;
			}
			// The name and note carry no label.
			final String label = order > 1?line.getLabel():"";
			final String value = line.getValue();
			// A note line that had no graphical field and is still empty is dropped; every other
			// line becomes a field.
			if ( (entry.Type() != TSafeFieldType.ESafeFieldNote) || (entry.GraphicalOrder() != -1) || (value.length() != 0 )) 
			{
				// Fields above order 1 are added with -1 and get their order in the loop below;
				// the name and note pass 1 or 0 directly.
				final MGraphicalField field = card.AddFieldL(entry.Type(), label, value, order > 1 ? -1 : order);
				// Graphics loaded in populate are copied back into the new field.
				if (entry.HasGraphics()) {
					final MGraphicalMetadata graphics = field.GraphicsL();
					entry.GetMetadata(graphics);
				}
				if (order > 1 ) {
					// Remember order
					orders.append(i, order);
				}
			}
		}
		// Applies the remembered orders by slot index, skipping any not below the line count.
		for ( int i = 0 ; i < orders.size(); ++i) {
			final int index = orders.keyAt(i);
			final int order = orders.valueAt(i);
			if ( order >= 0 && order < count) {
				card.SetFieldOrder(index, order);
			}
		}
		
		// Colours come from the metadata and the icon from the name line, both of which
		// onActivityResult may have changed.
		card.SetBackground(mMetadata.Background());
		card.SetForeground(mMetadata.Foreground());
		((MItem)card).SetIconId(control.getLine(0).getIcon());
		
	}

	/**
	 * Returns the card to edit, or null when reading fails; -1 builds a blank template in memory.
	 */
	private MGraphicalCard openCard(final int cardId) {
		MGraphicalCard res = null;
		if ( cardId == -1 ) {
			res = openAsNewTemplate();
		}
		else {
		
			Model.Session s = null;
			MCard card = null;
			try {
				s = Model.getInstance().SessionL(this);
				card = (MCard)s.OpenItemL(cardId);
				// Plain cards are converted to graphical cards and saved back under their id, so
				// the editor always works on a graphical card.
				if ( !(card instanceof MGraphicalCard) ) {
					int itemId = ((MItem)card).Id();
					card = (MCard)ModelUtils.ConvertToGraphicalCardL(s, card);
					((MItem)card).SaveAsL(s, itemId);
				}
				if (card.Note().length() == 0) {
					card.SetNoteL("");
				}
				// For create-new, the opened card serves as a model: id -1 and the folder from the
				// intent make onDestroy save it as a new item there.
				if ( isCreateNew()) {
					final MItem it = ((MItem)card); 
					it.SetId(-1);
					it.SetParentId(getParentFolderId());
				}
			} catch (IOException e) {
				// A read failure yields null, which makes onPostCreate finish without saving.
				card = null;
				e.printStackTrace();
			}
			finally {
				if (s != null) s.close();
			}
			res = (MGraphicalCard)card;
		}
		return res;
	}

	/**
	 * A blank template in the template folder, with an empty name and note and its foreground
	 * equal to its icon.
	 */
	private MGraphicalCard openAsNewTemplate() {
		MItem res = Model.getInstance().NewItemL(TRecordFormat.EFormatGraphicalCard);
		res.SetNameL("");
		res.SetParentId(ModelDef.KSyncUidTemplateFolder);
		res.SetIconId(10);
		MCard card = (MCard)res;
		card.SetNoteL("");
		MGraphicalCard gcard = (MGraphicalCard)res;
		gcard.SetBackground(1);
		gcard.SetForeground(res.IconId());
			
		
		return gcard;
	}

	private int getCardId() {
		// A missing extra gives 0, not -1, so it never opens a blank template.
		return getIntent().getIntExtra(CARD_ID_TAG, 0);
	}
	private boolean isCreateNew() {
		return getIntent().getBooleanExtra(CREATE_NEW, false);
	}
	
	private int getParentFolderId() {
		return getIntent().getIntExtra(PARENT_FOLDER_ID, -1);
	}

	private int getFieldIndex() {
		// Defaults to 0, focusing the name line.
		return getIntent().getIntExtra(FIELD_INDEX_TAG, 0);
	}

	
	/**
	 * Keeps one line handle for a dialog observer and stores it in the Bundle under the subclass
	 * key, so a dialog shown again after recreation still knows its line.
	 */
	abstract class AbstractStateHolder {
		private int mFieldHandle;
		
		int getFieldHandle() {
			return mFieldHandle;
		}
		
		void setFieldHandle( int aFieldHandle ) {
			mFieldHandle = aFieldHandle;
		}

		void onRestoreInstanceState(Bundle savedInstanceState) {
			// Bundle.getInt returns 0 for a missing key.
			setFieldHandle(savedInstanceState.getInt(getKey()));
		}

		void onSaveInstanceState(Bundle outState) {
			outState.putInt(getKey(), getFieldHandle());
		}

		abstract String getKey();

		
		
	}
	
	class SelectActionDialogObserver extends AbstractStateHolder implements OnSelectItemDialogResult {
		

		@Override
		public void onSelectItemDialogResult(boolean isUserAction, int index) {
			if (isUserAction) {
				switch(index ) {
				case 0:
					mSelectTypeObserver.setFieldHandle(getFieldHandle());
					showDialog(SELECT_TYPE_DIALOG);
					break;
				case 1:
					mInputLabelDialogObserver.setFieldHandle(getFieldHandle());
					showDialog(INPUT_LABEL_DIALOG);
					break;
				
				}

			}
		}

		@Override
		String getKey() {
			return "com.epocaware.handy_safe.editcardactivity.selectaction";
		}
		
		

	}
	
	class SelectTypeDialogObserver extends AbstractStateHolder implements OnSelectItemDialogResult {

		@Override
		public void onSelectItemDialogResult(boolean isUserAction, int index) {
			if ( isUserAction ) {
				switch(index) {
				
				case 0:
				case 1:
				case 2:
				case 3:
					mMetadata.Entry(getFieldHandle()).SetType(TSafeFieldType.getTypeByIndex(index));
					mListControl.getLine(mListControl.handle2Index(getFieldHandle())).setLabelType(TSafeFieldType.getTypeByIndex(index));
					break;
				}
			// Removing the dialog makes onCreateDialog rebuild it next time, with the type current
			// then preselected.
			removeDialog(SELECT_TYPE_DIALOG);
			}
			
		}

		@Override
		String getKey() {
			return "com.epocaware.handy_safe.editcardactivity.selecttype";
		}
		
		

		
	}
	
	class InputLabelDialog extends AbstractStateHolder implements OnInputDialogResult {

		@Override
		public void onInputDialogResult(String text, boolean isUserAction) {
			if (isUserAction ) {
				if (text != null) {
					mListControl.getLine(mListControl.handle2Index(getFieldHandle())).setLabel(text);
				}
			}
			
		}

		@Override
		public String getKey() {
			return "com.epocaware.handy_safe.editcardactivity.inputlabel";
		}
		
		

	}
	private class SelectTypeWizardObserver extends AbstractStateHolder implements OnSelectItemDialogResult {
		
		@Override
		String getKey() {
			return "com.epocaware.handy_safe.editcardactivity.selecttypewizard";
		}
		
		@Override
		public void onSelectItemDialogResult(boolean isUserAction, int index) {
			// Passes the anchor handle and the chosen type to the label wizard, which does the
			// insertion.
			if ( isUserAction && index >= 0) {
				mInputLabelWizard.mHandle = getFieldHandle();
				mInputLabelWizard.mFieldType = TSafeFieldType.getTypeByIndex(index);;
				showDialog(INPUT_LABEL_WIZARD);
			}
			
		}
	}
		
	/**
	 * It does not extend AbstractStateHolder because it carries two values, which it saves in a
	 * nested Bundle under its key.
	 */
	private class InputLabelWizardObserver implements OnInputDialogResult {
		int mFieldType;
		int mHandle;
		
		String getKey() {
			return "com.epocaware.handy_safe.editcardactivity.inputlabelwizard";
		}
		
		@Override
		public void onInputDialogResult(String text, boolean isUserAction) {
			if ( isUserAction && ( text != null) ) {
				final int index = mListControl.handle2Index(mHandle) + 1;
				LineControl lc = mListControl.insertLine(index, EditCardActivity.this, 1, "", "", -1);
				mMetadata.NewEntryL(lc.getHandle(), index);
				mMetadata.Entry(lc.getHandle()).SetType(mFieldType);
				lc.setLabelType(mFieldType);
				lc.setLabel(text);
				lc.requestFocus();
			}
			
		}
		
		void onRestoreInstanceState(Bundle savedInstanceState) {
			// Expects the nested Bundle written by onSaveInstanceState.
			final Bundle state = savedInstanceState.getBundle(getKey());
			mFieldType = state.getInt("field");
			mHandle = state.getInt("handle");
		}

		void onSaveInstanceState(Bundle outState) {
			final Bundle state = new Bundle();
			state.putInt("field", mFieldType);
			state.putInt("handle", mHandle);
			outState.putBundle(getKey(), state);
		}

	}

	private  final View.OnClickListener mSaveObserver = new View.OnClickListener() {
		// Same effect as the Save menu command.
		public void onClick(View v) {
			mNeedToSave = true;
			finish();
		}
	};

	private final View.OnClickListener mDiscardObserver = new View.OnClickListener() {
		// Finishing with the flag cleared skips the write in onDestroy.
		public void onClick(View v) {
			mNeedToSave = false;
			finish();
		}
	};

	
}
