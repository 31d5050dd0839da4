/*
 * The constructor lowercases the pattern, fills the list with a first search and registers the
 * observer; from then on each create, change, delete or parent change reruns the whole search
 * until unBind is called. A search clears the list, opens a session, walks the tree depth-first
 * from item 0 and announces the new contents. getView draws each row from the stored items.
 */
package com.alnetra.handysafe.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The folders and cards below the root, without the standard templates (103), whose name or a
 * field value contains the pattern, ignoring case. Rows are drawn as in the explorer's list. Like
 * the explorer's adapter it observes the model and searches again on every change.
 */
class SearchAdapter extends BaseAdapter {

	/**
	 * Order of the walk: a matching folder, then everything found below it; a folder's own cards
	 * come only after all of its subfolders.
	 */
	private final ArrayList<MItem> mItems = new ArrayList<MItem>();
	private final LayoutInflater mInflater;
	private final String mPattern;

	private final Model.ModelObserver mModelObserver = new Model.ModelObserver() {

		public void HandleChangeItemL(MItem aItem) {
			search();
		}

		public void HandleCreateItemL(MItem aItem) {
			search();
		}

		public void HandleDatabaseUpdatedL(int aReason) {
		}

		public void HandleDeleteItemL(MItem aItem) {
			search();
		}

		public void HandleParentChangedL(MItem aItem, int aOldParent) {
			search();
		}

		public void HandlePasswordSetL() {
		}
	};

	SearchAdapter(String aPattern, ItemActivity aActivity) {
		mInflater = aActivity.getLayoutInflater();
		mPattern = aPattern.toLowerCase(Locale.getDefault());
		search();
		Model.getInstance().RegisterObserverL(mModelObserver);
	}

	/**
	 * Stops observing the model.
	 */
	void unBind() {
		Model.getInstance().UnregisterObserver(mModelObserver);
	}

	private void search() {
		// If reading fails partway, the items found before the failure stay in the list and are
		// still announced below.
		mItems.clear();
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(mInflater.getContext());
			// Item 0 is only the start of the walk; its own name is never tested against the
			// pattern.
			searchFolder(s, (MFolder) s.OpenItemL(0));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
		notifyDataSetChanged();
	}

	private void searchFolder(Model.Session aSession, MFolder aFolder) throws IOException {
		ItemCollection folders = aFolder.GetSubfoldersL(aSession);
		for (ItemCollection.TIterator it = folders.Iterator(); !it.IsDone(); it.Next()) {
			// The template folder is neither matched nor entered, so nothing inside it is ever
			// listed.
			if (it.CurrentId() != ModelDef.KSyncUidStandardTemplateFolder) {
				MItem folder = it.CurrentItemL(aSession);
				if (matches(folder.Name())) {
					mItems.add(folder);
				}
				// Entered whether or not its name matched, so matches inside a non-matching folder
				// are still found.
				searchFolder(aSession, (MFolder) folder);
			}
		}
		ItemCollection cards = aFolder.GetCardsL(aSession);
		for (ItemCollection.TIterator it = cards.Iterator(); !it.IsDone(); it.Next()) {
			MItem item = it.CurrentItemL(aSession);
			boolean found = matches(item.Name());
			MCard card = (MCard) item;
			// A name match skips the fields, and the loop stops at the first matching value;
			// prompts are never searched.
			for (int i = 0; !found && i < card.FieldCount(); i++) {
				found = matches(card.Value(i));
			}
			if (found) {
				mItems.add(item);
			}
		}
	}

	private boolean matches(String aText) {
		// Both sides are lowercased with the default locale, so the pattern "mail" finds "Web
		// MAIL".
		return aText.toLowerCase(Locale.getDefault()).contains(mPattern);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int aPosition) {
		return mItems.get(aPosition);
	}

	public long getItemId(int aPosition) {
		return aPosition;
	}

	public View getView(int aIndex, View aConvertView, ViewGroup aParent) {
		// A recycled row only gets its icon and text set again.
		View res = aConvertView != null ? aConvertView : mInflater.inflate(R.layout.select_folder, null);
		MItem item = mItems.get(aIndex);
		ImageView imageView = (ImageView) res.findViewById(R.id.icon);
		imageView.setImageResource(item instanceof MFolder
				? IconsMap.getFolderIcon(item.IconId()) : IconsMap.getCardIcon(item.IconId()));
		((TextView) res.findViewById(R.id.text1)).setText(item.Name());
		return res;
	}
}
