package com.alnetra.handysafe.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MItem;

/**
 * Lists the folders and cards that match the search pattern. Opening a found folder, or Locate,
 * ends the search with that folder's id as the result code; a found card opens on the card screen
 * among the other found cards.
 */
public class SearchActivity extends ItemActivity {

	static final String SEARCH_PATTERN = "com.alnetra.gridactivity.searchpattern";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setTitle(R.string.txt_found_navi_label);
		setResult(-1);
		ListView lv = getAdapterView();
		lv.setAdapter(new SearchAdapter(getIntent().getStringExtra(SEARCH_PATTERN), this));
		lv.setOnItemClickListener(mOnClickListener);
		registerForContextMenu(lv);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((SearchAdapter) getAdapter()).unBind();
	}

	/**
	 * The list it replaces stops observing the model first, so it does not search on every change.
	 */
	@Override
	protected void cmdFindAgain(String aValue) {
		((SearchAdapter) getAdapter()).unBind();
		super.cmdFindAgain(aValue);
	}

	@Override
	protected ListView getAdapterView() {
		return (ListView) findViewById(R.id.listView);
	}

	@Override
	protected ListAdapter getAdapter() {
		return getAdapterView().getAdapter();
	}

	@Override
	protected void openFolder(int folderId) {
		setResult(folderId);
		finish();
	}

	@Override
	protected void openGraphicalCard(int graphicalCardId) {
		ListAdapter adapter = getAdapter();
		ItemCollection cards = new ItemCollection();
		for (int i = 0; i < adapter.getCount(); i++) {
			MItem item = (MItem) adapter.getItem(i);
			if (item instanceof MCard) {
				cards.AppendL(item.Id());
			}
		}
		startActivity(new Intent(this, CardActivity.class)
			.putExtra(CardActivity.CARD_LIST, cards.Array())
			.putExtra(CardActivity.CARD_ID, graphicalCardId));
	}
}
