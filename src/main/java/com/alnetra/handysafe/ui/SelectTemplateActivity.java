/*
 * Lets the user pick a template card from two tabs, one for the standard templates folder and one
 * for the user templates folder, and returns the card's id (-1 if none is picked). The
 * "appearence" preference chooses between a grid and a list. A PolicyBase implementation inflates
 * the matching layout, builds the tabs and supplies the row adapter. updatePolicy must assign
 * mPolicy before calling setup, because setup reaches populateAdapter, which calls
 * mPolicy.createAdapter. A preference listener, registered in onCreate and unregistered in
 * onDestroy, rebuilds the whole screen whenever the setting changes.
 */
package com.alnetra.handysafe.ui;

import android.app.TabActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SelectTemplateActivity extends TabActivity {

	/**
	 * TEXT and ICON are bound to row views. CONTENT carries the MItem itself, which only the click
	 * handler reads.
	 */
	private static final String TEXT = "text";
	private static final String ICON = "icon";
	private static final String CONTENT = "content";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any content view is set; the policy setup below calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setResult(-1);
		
		// The same file and key that SettingsActivity writes, so changes made there reach
		// mSpListener.
		SharedPreferences sp = getSharedPreferences("com.alnetra.handysafe_preferences", MODE_PRIVATE);
		sp.registerOnSharedPreferenceChangeListener(mSpListener);		

		String initialCase = sp.getString("appearence", "grid");
		updatePolicy(initialCase);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSharedPreferences("com.alnetra.handysafe_preferences", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mSpListener);
	}

	protected void updatePolicy(String newCase) {
		// Any value other than "grid", including "list", gives the list layout.
		if (newCase.equals("grid")) {
			mPolicy = new GridPolicy();
		} else {
			mPolicy = new ListPolicy();
		}
		
		// mPolicy must already be assigned here, because setup uses it through populateAdapter.
		mPolicy.setup();
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> list, View view, int index, long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> selection = (HashMap<String, Object>)list.getItemAtPosition(index);
			// The map's CONTENT entry holds the model item behind the tapped cell.
			MItem select = (MItem)selection.get(CONTENT);
			
			setResult(select.Id());
			finish();
		}
	};

	/**
	 * Kept in a field so the same instance can be unregistered in onDestroy.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mSpListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (key.equals("appearence")) {
				String newValue = sharedPreferences.getString("appearence", "grid");
				// Rebuilding replaces the content view and the tabs, so the current tab returns to
				// the first.
				updatePolicy(newValue);
			}
		}
	};

	class GridPolicy implements PolicyBase {
		@Override
		public void setup() {
			SelectTemplateActivity.this.setContentView(R.layout.select_template);

			final TabHost tabHost = SelectTemplateActivity.this.getTabHost();
			
			tabHost.setup();
			
			tabHost.addTab(tabHost.newTabSpec("standard")
					.setIndicator(
							SelectTemplateActivity.this.getString(R.string.txt_standard_tab),
							SelectTemplateActivity.this.getResources().getDrawable(R.drawable.standart_01)
							).setContent(R.id.gridview1 ));

			tabHost.addTab(tabHost.newTabSpec("custom")
					.setIndicator(
							SelectTemplateActivity.this.getString(R.string.txt_custom_tab),
							SelectTemplateActivity.this.getResources().getDrawable(R.drawable.custom_01)
							).setContent(R.id.gridview2 ));
			
			tabHost.setCurrentTab(0);
			
			// standard templates folder (103) and user templates folder (100)
			GridView gridView = (GridView)tabHost.getTabContentView().findViewById(R.id.gridview1);
			ListAdapter adapter = SelectTemplateActivity.this.populateAdapter(ModelDef.KSyncUidStandardTemplateFolder);
			// populateAdapter returns null after a read error; the view then keeps no adapter and
			// stays empty.
			if (adapter != null) {
				gridView.setAdapter(adapter);
			}
			// The listener is attached even when no adapter was set.
			gridView.setOnItemClickListener(mOnItemClickListener);
			gridView = (GridView)tabHost.getTabContentView().findViewById(R.id.gridview2);
			adapter = SelectTemplateActivity.this.populateAdapter(ModelDef.KSyncUidTemplateFolder);
			if (adapter != null) {
				gridView.setAdapter(adapter);
			}
			gridView.setOnItemClickListener(mOnItemClickListener);
		}

		@Override
		public SimpleAdapter createAdapter(ArrayList<HashMap<String, Object>> data) {
			// Grid cells use the icon_with_text layout, with the text above the icon.
			return new SimpleAdapter(SelectTemplateActivity.this, data, R.layout.icon_with_text, 
					new String[]{TEXT, ICON}, new int[]{R.id.TextView01,R.id.ImageView01});
		}
	}

	class ListPolicy implements PolicyBase {
		@Override
		public void setup() {
			SelectTemplateActivity.this.setContentView(R.layout.select_template_list);

			final TabHost tabHost = SelectTemplateActivity.this.getTabHost();
			
			tabHost.setup();
			
			tabHost.addTab(tabHost.newTabSpec("standard")
					.setIndicator(
							SelectTemplateActivity.this.getString(R.string.txt_standard_tab),
							SelectTemplateActivity.this.getResources().getDrawable(R.drawable.standart_01)
							).setContent(R.id.listView1 ));

			tabHost.addTab(tabHost.newTabSpec("custom")
					.setIndicator(
							SelectTemplateActivity.this.getString(R.string.txt_custom_tab),
							SelectTemplateActivity.this.getResources().getDrawable(R.drawable.custom_01)
							).setContent(R.id.listView2 ));
			
			tabHost.setCurrentTab(0);
			
			// standard templates folder (103) and user templates folder (100)
			ListView listView = (ListView)tabHost.getTabContentView().findViewById(R.id.listView1);
			ListAdapter adapter = SelectTemplateActivity.this.populateAdapter(ModelDef.KSyncUidStandardTemplateFolder);
			if (adapter != null) {
				listView.setAdapter(adapter);
			}
			listView.setOnItemClickListener(mOnItemClickListener);
			listView = (ListView)tabHost.getTabContentView().findViewById(R.id.listView2);
			// The second tab lists the user templates folder.
			adapter = SelectTemplateActivity.this.populateAdapter(ModelDef.KSyncUidTemplateFolder);
			if (adapter != null) {
				listView.setAdapter(adapter);
			}
			listView.setOnItemClickListener(mOnItemClickListener);

		}

		@Override
		public SimpleAdapter createAdapter(ArrayList<HashMap<String, Object>> data) {
			// List rows reuse the select_folder row layout and its text1 and icon views.
			return new SimpleAdapter(SelectTemplateActivity.this, data, R.layout.select_folder, 
					new String[]{TEXT, ICON}, new int[]{R.id.text1 ,R.id.icon});
		}
	}

	/**
	 * The one contract both layouts share: build the screen, and wrap row data in an adapter with
	 * matching views.
	 */
	private interface PolicyBase {
		public void setup();
		SimpleAdapter createAdapter(ArrayList<HashMap<String, Object>> data);
	}

	/**
	 * Opens a session, loads every card in the folder, sorts the cards by name and wraps each one
	 * in a row map. Returns null if reading throws, and always closes the session.
	 */
	private ListAdapter populateAdapter(int folderId) {
		SimpleAdapter adapter = null;
		
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(this);
			MFolder folder = (MFolder)s.OpenItemL(folderId);

			ItemCollection cards = folder.GetCardsL(s);
			ArrayList<MItem> temp = new ArrayList<MItem>();
			for (ItemCollection.TIterator it = cards.Iterator(); !it.IsDone(); it.Next()) {
				temp.add(it.CurrentItemL(s));
			}
			Collections.sort(temp, new Comparator<MItem>() {
				@Override
				public int compare(MItem left, MItem right) {
					// Case-sensitive, unlike the folder list, so "Zeta" sorts before "alpha".
					return left.Name().compareTo(right.Name());
				}
			});

			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			for (Iterator<MItem> i = temp.iterator(); i.hasNext();) {
				MItem it = i.next();
				
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(TEXT, it.Name());
				// Each card's IconId is turned into a drawable through IconsMap, as in
				// SelectIconActivity.
				item.put(ICON, IconsMap.getCardIcon(it.IconId()));
				item.put(CONTENT, it);
				
				data.add(item);
			}
			// The active policy decides which row layout the data is bound to.
			adapter = mPolicy.createAdapter(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return adapter;
	}

	/**
	 * Set by updatePolicy; null until onCreate first calls it.
	 */
	private PolicyBase mPolicy;
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with BaseActivity.doResume in onResume, since this class extends TabActivity.
		App.getInstance(this).getActivityCounter().decrement();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.doResume(this);
	}

}
