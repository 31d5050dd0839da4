/*
 * Records items sent to the trash with the parent each had before, keeps an undo stack of their
 * ids, and rewrites both into a private app file after each change; the constructor loads that
 * file. Map removals are followed by dropping stack ids that lost their map key, then a save.
 * restoreItem walks up from an item through recorded or current parents until the trash folder,
 * then puts each item back under the one before it in that chain.
 */
package com.alnetra.handysafe.ui;

import android.content.Context;
import android.util.SparseIntArray;

import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.TReader2;
import com.alnetra.handysafe.model.TWriter2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

public class TrashManager {

	// ---------
	// Constants
	// ---------

	private static final String KEY = "trashmanager2.dat";

	// --------------
	// Instance state
	// --------------

	private SparseIntArray iMap = new SparseIntArray(); // K-new item id, V-old parent id
	/**
	 * Ids in push order, the last one undone first; an id may appear twice if putItem is called
	 * again for it.
	 */
	private ArrayList<Integer> iUndoStack = new ArrayList<Integer>();  // K-new item id
	private Context iCtx;

	// ----------------
	// Helper functions
	// ----------------

	private void onLoad() {
		// Cleared first so a load never mixes with earlier state; on a read error, entries read
		// before it are kept.
		iMap.clear();
		iUndoStack.clear();
		TReader2 r = new TReader2(loadFileContent());
		try {
			// File layout: pair count, then key and value ints per pair, then stack count and the
			// stack ids, matching onSave.
			int count = r.nextInt();
			for (int i=0; i < count; i++) {
				int key = r.nextInt();
				int value = r.nextInt();
				iMap.put(key, value);
			}
			count = r.nextInt();
			for (int i=0; i < count; i++) {
				int value = r.nextInt();
				iUndoStack.add(value);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onSave() {
		SparseIntArray map = iMap;
		TWriter2 w = new TWriter2();
		// Pairs come out in the map's ascending key order; the stack is written bottom to top, so
		// a reload keeps its order.
		w.writeInt(map.size());
		{
			for (int i=0; i < map.size(); i++) {
				w.writeInt(map.keyAt(i));
				w.writeInt(map.valueAt(i));
			}
		}
		ArrayList<Integer> undoStack = iUndoStack;
		w.writeInt(undoStack.size());
		for (int v: undoStack) {
			w.writeInt(v);
		}
		saveFileContent(w.getBytes());
	}

	private byte[] loadFileContent() {
		RandomAccessFile file;
		try {
			file = new RandomAccessFile(iCtx.getFileStreamPath(KEY), "r");
		} catch (FileNotFoundException e) {
			return new byte[0];
		}
		try {
			int len = (int)file.length();
			byte[] buf = new byte[len];
			file.read(buf);
			return buf;
		} catch (IOException e) {
			return new byte[0];
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveFileContent(byte[] buf) {
		FileOutputStream file;
		try {
			// MODE_PRIVATE replaces the file's content; if it cannot be opened, nothing is written
			// and the old file stays.
			file = iCtx.openFileOutput(KEY, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			return;
		}
		try {
			try {
				file.write(buf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------
	// Our public API:
	// ---------------

	public TrashManager(Context aCtx) {
		iCtx = aCtx;
		onLoad();
	}

	public boolean canUndo() {
		return !iUndoStack.isEmpty();
	}

	/**
	 * Requires canUndo to be true; an empty stack makes get throw.
	 */
	public int getLastUndoItemId() {
		return (iUndoStack.get(iUndoStack.size()-1));
	}

	public int getItemParent(int aItemId) {
		return iMap.get(aItemId, -1);
	}

	public void undo(Model.Session session) throws IOException {
		final int lastIndex = iUndoStack.size() - 1;
		final int itemId = iUndoStack.get(lastIndex);
		restoreItem(itemId, session);
	}

	public void reset() {
		iMap.clear();
		iUndoStack.clear();
		onSave();
	}

	public void putItem(int aItem, int aOldParent) {
		iMap.put(aItem, aOldParent);
		iUndoStack.add(aItem);
		onSave();
	}

	public void eraseItem(int aItem) {
		iMap.delete(aItem);
		// Drops every stack entry for the erased id, since its map key is gone.
		updateStack();
		onSave();
	}

	public void restoreItem(int aItemId, Model.Session session) throws IOException {
		ArrayList<Integer> itemsToRestore = getItemsToRestore(aItemId, session);
		// A list of one means the item has no record and its parent is the trash folder, so
		// nothing is moved.
		if(itemsToRestore.size() >= 2) {
			try {
				SparseIntArray map = iMap;
				// Example: item 7 trashed from folder 3 (map 7→3), folder 3 now in the trash
				// folder: the list is [3, 7], item 7 gets parent 3 and key 7 is deleted.
				for (int i=0; i < itemsToRestore.size()-1; i++) {
					MItem item = session.OpenItemL(itemsToRestore.get(i+1));
					item.SetParentId(itemsToRestore.get(i));
					item.SaveL(session);
					map.delete(itemsToRestore.get(i+1));
				}
			} finally {
				// Runs even if opening or saving an item throws, so items already moved leave the
				// stack and the file.
				updateStack();
				onSave();
			}
		}
	}

	private ArrayList<Integer> getItemsToRestore(int aItemId, Model.Session session) throws IOException {
		SparseIntArray map = iMap;
		ArrayList<Integer> res = new ArrayList<Integer>();
		res.add(aItemId);
		int parent = getParent(aItemId, map, session);
		while (parent != -1) {
			res.add(parent);
			parent = getParent(parent, map, session);
		}
		// Reversed so the chain runs from the outermost ancestor down to aItemId.
		Collections.reverse(res);
		return res;
	}

	private int getParent(int aItemId, SparseIntArray map, Model.Session session) throws IOException {
		int parent = map.get(aItemId, -1);
		if (parent == -1) {
			// With no recorded old parent, the item's current parent in the model is used.
			parent = session.OpenItemL(aItemId).ParentId();
			// the chain ends at the trash folder
			if (parent == ModelDef.KSyncUidTrashFolder)
				parent = -1;
		}
		return parent;
	}

	private void updateStack() {
		SparseIntArray map = iMap;
		ArrayList<Integer> undoStack = iUndoStack;
		// i advances only when an entry is kept, so no element is skipped after a removal.
		for (int i= 0; i < undoStack.size();) {
			if (map.indexOfKey(undoStack.get(i)) < 0) {
				undoStack.remove(i);
			} else {
				i++;
			}
		}
	}
}
