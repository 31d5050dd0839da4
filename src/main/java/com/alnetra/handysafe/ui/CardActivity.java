/*
 * Shows a swipeable Gallery of cards, one lazily built CardView per card, taken either from an id
 * list in the intent or from every card in the folder of a given card. onPostCreate loads the
 * cards, converting plain cards to graphical ones and saving them back, then wires the three
 * buttons, selects the start card and registers a model observer that onDestroy removes.
 * mCurrentIndex is shared by the selection listener, buttons, menus and observer, and it is saved
 * with the password-visibility flag across state restores. Model changes and background choices
 * replace one card in the adapter, then rebuild the adapter around the same view cache.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.gfx.CardView;
import com.alnetra.handysafe.gfx.Form;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MGraphicalField;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.TSafeFieldType;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CardActivity extends BaseCommandsActivity {
	public final static String CARD_LIST = "com.alnetra.handysafe.cardactivity.cardlist";
	public static final String CARD_ID = "com.alnetra.handysafe.cardactivity.cardid";
	private final static String INDEX = "com.alnetra.handysafe.cardactivity.index";
	private static final String SHOW_PASSWORDS = "com.alnetra.handysafe.cardactivity.show_passwords";

	private static final int DELETE_DIALOG = 0;
	private ArrayList<MItem> mCards;

	/**
	 * Selecting a card goes through update, which sets the title, moves mCurrentIndex and
	 * refreshes the buttons for the new card.
	 */
	private final AdapterView.OnItemSelectedListener mOnItemSelectedObserver = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			update(position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private final View.OnClickListener mEditButtonObserver = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(CardActivity.this, EditCardActivity.class);
			intent.putExtra("com.alnetra.editcardactivity.card_id", getCurrentItemId());
			startActivity(intent);
		}
	};
	
	/**
	 * Flips the flag, relabels the button and pushes the state to the views already cached; views
	 * built later pick the flag up in getView.
	 */
	private final View.OnClickListener mShowHidePasswordsObserver = new View.OnClickListener() {
		public void onClick(View v) {
			Button passwordsButton = ((Button)findViewById(R.id.Button02));
			mShowPasswords = !mShowPasswords;
			passwordsButton.setText(mShowPasswords ? R.string.txt_hide_passwords_command : R.string.txt_show_passwords_command);
			Gallery gallery = ((Gallery)findViewById(R.id.cardView));
			Adapter adapter = ((Adapter)gallery.getAdapter());
			adapter.setShowPasswords(mShowPasswords);
		}
	};

	private final View.OnClickListener mInfoButtonObserver = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(CardActivity.this, DetailsActivity.class);
			intent.putExtra("com.alnetra.handysafe.detailsactivity.cardid", getCurrentItemId());
			startActivity(intent);
		}
	};

	/**
	 * Deletion runs only when the user confirms with OK, not on any other close of the dialog.
	 */
	private final OkCancelDialog.OnOkCancelDialogResult mDeleteObserver = new OkCancelDialog.OnOkCancelDialogResult() {
		public void onOkCancelDialogResult(boolean result, boolean isUserAction) {
			if (isUserAction && result) {
				cmdDelete();
			}
		}
	};
	protected boolean mShowPasswords = false;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) 
        {
        case DELETE_DIALOG:
            return OkCancelDialog.create(this, R.string.txt_attention_title, R.string.txt_delete_query, mDeleteObserver);
        default:
            return super.onCreateDialog(id);
        }
    }

	protected void cmdDelete() {
		// Relies on mCurrentIndex pointing at a card in mCards.
		MItem card = mCards.get(mCurrentIndex);
		ModelUtils.cmdDelete(card, this);
	}


	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs before onPostCreate, so the restored index is already set
		// when onPostCreate chooses the gallery selection; -1 means no saved position.
		mCurrentIndex = savedInstanceState.getInt(INDEX, -1);
		mShowPasswords = savedInstanceState.getBoolean(SHOW_PASSWORDS, false);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(INDEX, mCurrentIndex);
		outState.putBoolean(SHOW_PASSWORDS, mShowPasswords);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// mCards must be assigned before updateButtons, which reads it.
		ArrayList<MItem> cards = populateCards();		
		mCards = cards;
		setContentView(R.layout.card);

		((Button) findViewById(R.id.Button01)).setOnClickListener(mEditButtonObserver);
		((Button) findViewById(R.id.Button02)).setOnClickListener(mShowHidePasswordsObserver);
		((Button) findViewById(R.id.Button03)).setOnClickListener(mInfoButtonObserver);
		// On a fresh start mCurrentIndex is still -1 here, so the passwords button stays disabled
		// until the first selection calls update.
		updateButtons(Model.isSdcardMounted());
		
		Gallery gallery = (Gallery) findViewById(R.id.cardView);
		// The adapter is set even for an empty list, so onDestroy still finds an adapter to
		// recycle after finish().
		gallery.setAdapter(new Adapter(cards));
		// Without a card to show, as when the folder could not be read, the screen closes.
		if (cards.isEmpty()) {
			finish();
			return;
		}
		gallery.setOnItemSelectedListener(mOnItemSelectedObserver);
		// A restored index wins; otherwise the intent's card id is looked up, e.g. id 42 sitting
		// at position 3 selects position 3.
		gallery.setSelection((mCurrentIndex != -1) ? mCurrentIndex : (getCardIndex(cards, getCardId())));

		Model.getInstance().RegisterObserverL(mModelObserver);
		registerForContextMenu(gallery);
	}

	private ArrayList<MItem> populateCards() {
		// With an explicit id list the cards keep the given order; without one, the folder's cards
		// are sorted by name.
		int[] cardIds = getIntent().getIntArrayExtra(CARD_LIST);
		ArrayList<MItem> cards =  null;
	    if(cardIds != null)
	    {
	    	Model.Session session = null;
			cards = new ArrayList<MItem>();
	    	try{
	    		session = Model.getInstance().SessionL(this);
	    		for(int mId: cardIds)
	    		{
	    			MItem card = session.OpenItemL(mId);
	    			// A plain card is converted and saved under its own id, so later opens of that
	    			// id return the graphical card.
	    			if(!(card instanceof MGraphicalCard))
	    			{
	    				card = (MItem) ModelUtils.ConvertToGraphicalCardL(session, (MCard)card);
	    				card.SaveAsL(session, mId);
	    			}
	    			cards.add(card);
	    		}
	    	}
	    	catch(IOException fatal)
	    	{
	    		// Cards read before the failure stay in the list; this list is not cleared, unlike
	    		// in getItemsInSameFolder.
	    		fatal.printStackTrace();
	    	}
	    	finally
	    	{
	    		if(session != null)
	    		{
	    			session.close();
	    		}
	    	}
	    } else {
	    	cards = getItemsInSameFolder(getCardId());
	    }
	    return cards;
	}

	 protected void updateButtons(boolean aIsMounted) {
		Button buttonEdit = ((Button)findViewById(R.id.Button01));
		buttonEdit.setEnabled(aIsMounted);
		Button buttonPasswords = ((Button)findViewById(R.id.Button02));
		// The bounds test covers both the -1 start value and an index that no longer fits the
		// list.
		if ((0 <= mCurrentIndex && mCurrentIndex < mCards.size()) && hasPasswordField(mCards.get(mCurrentIndex))) {
			buttonPasswords.setEnabled(true);
		} else {
			buttonPasswords.setEnabled(false);
		}
		buttonPasswords.setText(mShowPasswords ? R.string.txt_hide_passwords_command : R.string.txt_show_passwords_command);
	}

	// Field type 6 marks a password field
	private boolean hasPasswordField(MItem card) {
		boolean hasPassword = false;
		// For a card with graphics only fields that carry graphics are checked; otherwise the
		// plain field list is scanned. Either loop stops at the first password field.
		if (Form.HasGraphics((MGraphicalCard)card)) {
			MGraphicalCard c = (MGraphicalCard)card;
			int count = c.GraphicalFieldCount();
			for (int i = 0; i < count; i++) {
				MGraphicalField f = c.Field(i);
				if (f.Graphics() != null && f.Type() == TSafeFieldType.ESafeFieldPassword) {
					hasPassword = true;
					break;
				}
			}
		} else {
			MCard c = (MCard)card;
			int count = c.FieldCount();
			for (int i = 0; i < count; i++) {
				if (c.FieldType(i) == TSafeFieldType.ESafeFieldPassword) {
					hasPassword = true;
					break;
				}
			}
		}
		return hasPassword;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Gallery gallery = (Gallery) findViewById(R.id.cardView);
		Adapter adapter = ((Adapter)gallery.getAdapter());
		// The cached views are recycled through the adapter before the model observer is dropped.
		adapter.recycle();
		Model.getInstance().UnregisterObserver(mModelObserver);
	}

	@Override
  	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.setGroupVisible(Commands.CMD_UNDO, false);
		// Undo is hidden, and Select background is enabled only while the sd card is mounted.
		menu.setGroupEnabled(Commands.CMD_SELECT_BACKGROUND, Model.isSdcardMounted());
        return true;
    }
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      super.onCreateOptionsMenu(menu);
	      add(menu, Commands.CMD_SELECT_BACKGROUND, R.string.txt_select_background_command).setIcon(android.R.drawable.ic_menu_slideshow);
	      add(menu, Commands.CMD_DELETE, R.string.txt_delete_command).setIcon(android.R.drawable.ic_menu_delete);
	      return true;
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	     boolean consumed = false;
		switch (item.getItemId()) {
		case Commands.CMD_DELETE:
		    showDialog(DELETE_DIALOG);
			consumed = true;
			break;
		case Commands.CMD_SELECT_BACKGROUND:
		{
		   	 Intent intent = new Intent(CardActivity.this, SelectBackgroundActivity.class);
			 intent.putExtra("com.alnetra.handysafe.selectbackgroundactivity.cardid", getCurrentItemId());
		   	 // Request code 10 is the one matched in onActivityResult.
		   	 startActivityForResult(intent, 10);
		   	 consumed = true;
			break;
		}

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
	     return consumed;
	   }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		case 10:
			// the result code carries the chosen background id
			if(resultCode != RESULT_OK)
			{
				// RESULT_OK is treated as no choice; any other code is stored as the background.
				saveBackground(getCurrentItemId(), resultCode);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void saveBackground(int aCurrentItemId, int aResultCode) {
		Model.Session ses = null;
		try
		{
			ses = Model.getInstance().SessionL(this);
			MItem item = ses.OpenItemL(aCurrentItemId);
			// The id is read before conversion, so the graphical card is saved over the original
			// item.
			int id = item.Id();
			if(!(item instanceof MGraphicalCard))
			{
				item = (MItem) ModelUtils.ConvertToGraphicalCardL(ses, (MCard)item);
			}
			MGraphicalCard card = (MGraphicalCard)item;
			card.SetBackground(aResultCode);
			item.SaveAsL(ses, id);
			Gallery gallery = (Gallery) findViewById(R.id.cardView);
			Adapter adapter = (Adapter) gallery.getAdapter();
			// resetItem empties the cache slot, so getView builds a fresh view from the updated
			// item.
			adapter.resetItem(mCurrentIndex, item);
			resetAdapter(gallery, adapter);
		}
		catch(IOException ignore)
		{
			ignore.printStackTrace();
		}
		finally
		{
			if(ses != null)
			{
				ses.close();
			}
		}
	}

	private void resetAdapter(Gallery gallery, Adapter adapter) {
		// The copy constructor moves the cache and list into the new adapter and nulls them in the
		// old one, so the old adapter must not be used afterwards. Installing a new adapter makes
		// the Gallery ask for its views again, and the selection and title are then reapplied.
		gallery.setAdapter(new Adapter(adapter));
		gallery.setSelection(mCurrentIndex);
		update(mCurrentIndex);
	}

	private int getCurrentItemId() {
		// Requires a selected card; with mCurrentIndex at -1 the get call throws.
		return mCards.get(mCurrentIndex).Id();
	}

	private void update(int current) {
		setTitle(mCards.get(current).Name());
		mCurrentIndex = current;
		Gallery gallery = (Gallery) findViewById(R.id.cardView);
		Adapter adapter = (Adapter) gallery.getAdapter();
		// Each cached view not currently shown is recycled on every selection change but keeps its
		// cache slot.
		CardView[] cache = adapter.mCache; 
		for (CardView card : cache) {
			if (card != null && (!card.isShown())) {
				card.recycle();
			}
		}

		updateButtons(Model.isSdcardMounted());
	}
	
	private int getCardId() {
		// Falls back to 0 when the intent carries no card id.
		return getIntent().getIntExtra(CARD_ID, 0);
	}

	private ArrayList<MItem> getItemsInSameFolder(int cardid) {
		ArrayList<MItem> res = new ArrayList<MItem>();
		Model.Session session = null;
		try {
			session = Model.getInstance().SessionL(this);			
			MItem base = session.OpenItemL(cardid);
			// The base card's parent is opened as a folder, and its card collection includes the
			// base card.
			MFolder parent = (MFolder)session.OpenItemL(base.ParentId());
			ItemCollection tmp = parent.GetCardsL(session);
			for (ItemCollection.TIterator i = tmp.Iterator(); !i.IsDone(); i.Next()) {
				MItem card = i.CurrentItemL(session);
				int id = card.Id();
				if (!(card instanceof MGraphicalCard)) {
					card = (MItem) ModelUtils.ConvertToGraphicalCardL(session, (MCard) card);
					card.SaveAsL(session, id);
				}
				res.add(card);
			}
			// Case-insensitive name order, e.g. "bank" sorts before "Email".
			Collections.sort(res, new Comparator<MItem>() {

				public int compare(MItem l, MItem r) {
					return l.Name().compareToIgnoreCase(r.Name());
				}
			});
		} catch (IOException ignore) {
			// On failure the list is emptied, so onPostCreate closes the screen instead of showing
			// part of the folder.
			res.clear();
			ignore.printStackTrace();
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return res;
	}

	private int getCardIndex(ArrayList<MItem> array, int cardId)
	{
		// Returns -1 when no card has the id; every caller tests for it.
		int res = -1;
		for(int i = 0; i < array.size(); i++)
		{
			if(array.get(i).Id() == cardId)
			{
				res = i;
				break;
			}
		}
		return res;
	}

	private class Adapter extends BaseAdapter {
		/**
		 * One slot per card, indexed by gallery position. getCount uses the cache length, so the
		 * cache and the card list must keep the same size.
		 */
		CardView[] mCache;
		private ArrayList<MItem> mCards;
		private final Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
				Gallery.LayoutParams.FILL_PARENT);
		public Adapter(ArrayList<MItem> cards) {
			int count = cards.size();
			mCache = new CardView[count];
			mCards = cards;
		}

		/**
		 * Moves ownership of the cache and card list, leaving the source adapter empty.
		 */
		public Adapter(Adapter a) {
			mCache = a.mCache;
			mCards = a.mCards;
			a.mCache = null;
			a.mCards = null;
		}

		public void setShowPasswords(boolean aShowPasswords) {
			for (CardView card: mCache) {
				if (card != null) {
					card.setShowPasswords(aShowPasswords);
				}
			}
			// Only the current view is invalidated, so the visible card redraws at once.
			if (mCurrentIndex != -1 && mCache[mCurrentIndex] != null) {
				mCache[mCurrentIndex].invalidate();
			}
		}

		public void recycle() {
			CardView[] tmp = mCache; 
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i] != null) {
					tmp[i].recycle();
					tmp[i] = null;
				}
			}
		}

		public void resetItem(int i, MItem item) {
			mCache[i] = null;
			mCards.set(i, item);
		}

		public int getCount() {
			return mCache.length;
		}

		public Object getItem(int position) {
			// Items are not looked up through the adapter; positions double as ids.
			return 0;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are built once per position and reused, ignoring convertView. If loading
			// fails, the unloaded view is still cached and shown.
			if (mCache[position] == null) {
				CardView card = new CardView(CardActivity.this);
				try {
					card.loadCard((MCard)mCards.get(position));
				} catch (IOException ignore) {
					ignore.printStackTrace();
				}
				card.setLayoutParams(layoutParams);
				card.setShowPasswords(mShowPasswords);
				mCache[position] = card;
			}
			return mCache[position];
		}
	}

	/**
	 * Position of focused field on current screen first comes name of card. It has
	 * position 0. Next field has position 1, etc
	 */
	private int mIndex = -1;

	private class Observer extends Model.AbstractModelObserver {

		@Override
		public void HandleChangeItemL(MItem aItem) {
			// Only cards in this list react. The changed card's view is rebuilt, and the title and
			// buttons are refreshed when it is the current card.
			int i = getCardIndex(mCards, aItem.Id());
			if (i != -1) {
				Gallery gallery = (Gallery) findViewById(R.id.cardView);
				Adapter adapter = (Adapter) gallery.getAdapter();
				adapter.resetItem(i, aItem);
				resetAdapter(gallery, adapter);
				if (mCurrentIndex == i) {
					update(i);
				}
			}
		}

		@Override
		public void HandleParentChangedL(MItem aItem, int aOldParent) {
			int i = getCardIndex(mCards, aItem.Id());
			if (i != -1) {
				 // The card is removed from the list and its view from the cache in step, keeping
				 // both the same size; removing the last card closes the screen.
				 mCards.remove(i);
				Gallery gallery = (Gallery) findViewById(R.id.cardView);
				Adapter adapter = (Adapter) gallery.getAdapter();
				CardView[] cache = adapter.mCache;
				if (cache.length == 1) {
					CardActivity.this.finish();
				} else {
					CardView[] tmp = new CardView[cache.length - 1];
					// Copies every slot except i, e.g. a cache of 4 with i = 1 keeps old slots 0,
					// 2 and 3 as 0, 1 and 2.
					for (int j = 0, k = 0; j < cache.length; j++) {
						if (j != i) {
							tmp[k++] = cache[j];
						}
					}
					// Clamps the index when the removed card was at the end, e.g. current 3 of 4
					// becomes 2.
					if (mCurrentIndex >= mCards.size()) {
						mCurrentIndex = mCards.size() - 1;
					}
					adapter.mCache = tmp;
					resetAdapter(gallery, adapter);
				}
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Gallery gallery = (Gallery) findViewById(R.id.cardView);
		CardView cardView = (CardView) gallery.getSelectedView();
		// mIndex follows the position numbering described above; -1 means no field has focus, and
		// then no field menu is built.
		mIndex = cardView.getFocusedField(mCards.get(info.position));
		if (mIndex != -1) {
			CardFieldContextMenuUtils.onCreateContextMenu(menu, v, menuInfo, mIndex, CardActivity.this, mCards.get(info.position));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The field index stored when the menu opened is reused, so the chosen command acts on the
		// field that had focus at that moment.
		boolean res = CardFieldContextMenuUtils.onContextItemSelected(item, mIndex, CardActivity.this, mCards.get(info.position));
		return ! res ? super.onContextItemSelected(item) : true;
	}

	private final Model.AbstractModelObserver mModelObserver = new Observer();
	private int mCurrentIndex = -1;

}
