/*
 * onCreate loads the background ids and the card named by CARD_ID, turning a plain card into an
 * unsaved graphical copy, and only then fills the grid. An IOException finishes the screen before
 * the grid is set up, leaving the result at -1. Each cell draws the one shared card after setting
 * it to that cell's background, and a tap returns that background's id.
 */
package com.alnetra.handysafe.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.gfx.CardView;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.XmlImport;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Background picker: a grid that previews the card with each defined background. The result code
 * is the chosen background id, or -1 if nothing is picked.
 */
public class SelectBackgroundActivity extends BaseActivity {

	static final String CARD_ID = "com.alnetra.handysafe.selectbackgroundactivity.cardid";

	private XmlImport.XmlDefinitions mDefinitions;
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	/**
	 * Never saved here; after the grid draws, it holds whichever background was rendered last.
	 */
	private MGraphicalCard mCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_background);
		setTitle(R.string.txt_select_background_command);
		setResult(-1);
		Model.Session s = null;
		try {
			mDefinitions = new XmlImport.XmlDefinitions(this);
			mIds = mDefinitions.GetBackgroundIdsL();
			s = Model.getInstance().SessionL(this);
			MCard card = (MCard) s.OpenItemL(getIntent().getIntExtra(CARD_ID, -1));
			mCard = card instanceof MGraphicalCard ? (MGraphicalCard) card : ModelUtils.ConvertToGraphicalCardL(s, card);
		} catch (IOException e) {
			e.printStackTrace();
			// The finally block still closes the session on this return.
			finish();
			return;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		GridView grid = (GridView) findViewById(R.id.GridView01);
		grid.setAdapter(new Adapter());
		grid.setOnItemClickListener(mOnClickListener);
	}

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The result code is the id taken from mIds, not the grid position.
			setResult(mIds.get(position));
			finish();
		}
	};

	private class Adapter extends BaseAdapter {
		/**
		 * Every cell is 150 by 95 pixels.
		 */
		private final AbsListView.LayoutParams mLayoutParams = new AbsListView.LayoutParams(150, 95);

		public int getCount() {
			return mIds.size();
		}

		public Object getItem(int position) {
			return mIds.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored: each call builds a new CardView, and a failed load still
			// returns the unfilled view.
			CardView view = new CardView(SelectBackgroundActivity.this);
			mCard.SetBackground(mIds.get(position));
			try {
				view.loadCard((MCard) mCard, mDefinitions);
			} catch (IOException e) {
				e.printStackTrace();
			}
			view.setLayoutParams(mLayoutParams);
			return view;
		}
	}
}
