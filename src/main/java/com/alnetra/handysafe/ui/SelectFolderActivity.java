/*
 * Lets the user walk the folder tree one level at a time and pick a folder, which is returned as
 * the activity result (-1 if the activity closes without a pick). Each call to setup builds a new
 * Adapter, which reads rows from a fresh model session: an optional ".." row held as null, the
 * current folder, then its subfolders. Tapping ".." or a subfolder changes mCurrentFolderId and
 * calls setup again. Tapping the current folder row finishes with its id. The current id is kept
 * in the saved-state bundle, which Android restores before onPostCreate builds the list.
 */
package com.alnetra.handysafe.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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

public class SelectFolderActivity extends ListActivity {

	/**
	 * Bundle key under which mCurrentFolderId is saved and restored.
	 */
	private static final String KEY = "com.alnetra.handysafe.selectfolderactivity.current_folder_id";
	
	/**
	 * Folder whose contents are listed; it starts at 0, the only id that gets no ".." row.
	 */
	private int mCurrentFolderId;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setTitle(R.string.txt_select_folder_title);
		
		// This result stands if the user leaves without choosing; only a tap on the current folder
		// row replaces it.
		setResult(-1);
		
		// Done in onPostCreate rather than onCreate, so mCurrentFolderId already holds the value
		// from onRestoreInstanceState.
		setup();
	}

	private void setup() {
		// The adapter is replaced rather than updated, so every navigation step rereads the model.
		setListAdapter(new Adapter(mCurrentFolderId));
		getListView().setOnItemClickListener(mOnClickListener);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// A missing key falls back to 0, reopening the starting folder.
		mCurrentFolderId = state.getInt(KEY, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY, mCurrentFolderId);
	}

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the ".." row holds null.
			MItem selected = (MItem)parent.getItemAtPosition(position);
			if (selected == null) {
				// ".." entry: go up to the parent of the current folder
				mCurrentFolderId = ((MItem)parent.getItemAtPosition(position+1)).ParentId();
				setup();
			} else if (mCurrentFolderId == selected.Id()) {
				setResult(selected.Id());
				finish();
			} else if (mCurrentFolderId != ModelDef.KSyncUidTrashFolder) { // no navigation inside the trash folder
				// Any other row is a subfolder and becomes the new current folder.
				mCurrentFolderId = ((MItem)parent.getItemAtPosition(position)).Id();
				setup();
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Since this class extends ListActivity, it calls the shared counter and resume steps
		// itself, as the other screens do.
		App.getInstance(this).getActivityCounter().decrement();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.doResume(this);
	}

	private class Adapter extends BaseAdapter {
	
		/**
		 * Index 0 is null when a ".." row is present; getView and the click handler both test for
		 * it.
		 */
		private ArrayList<MItem> mItems = new ArrayList<MItem>();
		private LayoutInflater mInflater;
		
		public Adapter(int aCurrentFolderId) {
			mInflater = (LayoutInflater) SelectFolderActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			readContent(aCurrentFolderId);
			notifyDataSetChanged();
        }

		private void readContent(int aCurrentFolderId) {
			mItems.clear();
			
			// Folder 0 has no parent, so no ".." row is added for it.
			if (aCurrentFolderId != 0) {
				mItems.add(null);
			}
			
			// A session is opened for each read and closed in finally, even when reading fails.
			Model.Session s = null;
			try {
				s = Model.getInstance().SessionL(SelectFolderActivity.this);
				final MItem curFolder = s.OpenItemL(aCurrentFolderId);
				// The assert is checked only when assertions are enabled; the MFolder cast below
				// relies on it.
				assert curFolder instanceof MFolder;
				mItems.add(curFolder);
				
				// the trash folder (102) lists no subfolders
				if (curFolder.Id() != ModelDef.KSyncUidTrashFolder) {
					ItemCollection children = ((MFolder)curFolder).GetSubfoldersL(s);
					
					for (ItemCollection.TIterator it = children.Iterator(); !it.IsDone(); it.Next()) {
						// the standard templates folder (103) is not offered
						if (it.CurrentId() != ModelDef.KSyncUidStandardTemplateFolder) {
							mItems.add(it.CurrentItemL(s));
						}
					}
				}

				// order: "..", current folder, user folders by name, then built-in folders by id
				Collections.sort(mItems, new Comparator<MItem>() {
					@Override
					public int compare(MItem left, MItem right) {
						// Null and curFolder are matched by reference and always sort first and
						// second. Ids from KSyncUidAllFolder to KSyncUidStandardTemplateFolder
						// count as built-in and come after all user folders. For example, user
						// folders "bank" and "Cards" sort as bank, Cards, since case is ignored.
						int res;
						if (left == null) {
							res = -1;
						} else if (right == null) {
							res = 1;
						} else if (left == curFolder) {
							res = -1;
						} else if (right == curFolder) {
							res = 1;
						} else {
							boolean leftStandard = left.Id() >= ModelDef.KSyncUidAllFolder
									&& left.Id() <= ModelDef.KSyncUidStandardTemplateFolder;
							boolean rightStandard = right.Id() >= ModelDef.KSyncUidAllFolder
									&& right.Id() <= ModelDef.KSyncUidStandardTemplateFolder;
							
							if (leftStandard && rightStandard) {
								res = left.Id() - right.Id();
							} else if (!leftStandard && !rightStandard) {
								res = left.Name().compareToIgnoreCase(
										right.Name());
							} else {
								// In a mixed pair, the user folder sorts first.
								if (leftStandard) {
									res = 1;
								} else {
									res = -1;
								}
							}
						}
						return res;
					}
				});
			} catch (IOException e) {
				// After a read error the list is empty, with no ".." row either, so nothing can be
				// tapped.
				mItems.clear();
				e.printStackTrace();
			} finally {
				if (s != null) {
					s.close();
				}
			}
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used; the click handler reads items by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View baseView;
			
	        // A recycled row view is reused when the list supplies one.
	        if (convertView == null) {
	    		baseView = mInflater.inflate(R.layout.select_folder, null);
	        } else {
	        	baseView = convertView;
	        }
			final TextView tw = (TextView)baseView.findViewById(R.id.text1);
			final ImageView iw = (ImageView)baseView.findViewById(R.id.icon);
			
			if (mItems.get(position) != null) {
				final int id = mItems.get(position).Id();
				// The current folder icon takes precedence, even when the current folder is the
				// template or trash folder.
				if (id == mCurrentFolderId) {
					iw.setImageResource(R.drawable.currentfolder);
				} else if (id == ModelDef.KSyncUidTemplateFolder) {
					iw.setImageResource(R.drawable.templatesfolder);
				} else if (id == ModelDef.KSyncUidTrashFolder) {
					iw.setImageResource(R.drawable.trashfolder);
				} else {
					iw.setImageResource(R.drawable.folder);
				}
			} else {
				iw.setImageResource(R.drawable.folder);
			}
			if (mItems.get(position) == null) {
				tw.setText("..");
			} else if (mItems.get(position).Id() == 0) {
				tw.setText(R.string.app_name);
			} else {
				tw.setText(mItems.get(position).Name());
			}
			return baseView;
		}
	}
}
