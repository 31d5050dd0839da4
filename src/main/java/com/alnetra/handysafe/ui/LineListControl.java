/*
 * Keeps an ordered list of editable card lines, each a view built by a factory chosen by id, in
 * step with the children of a LinearLayout so that list index and child index match. Each line
 * gets an integer handle from a counter. The handle names the line in commands sent to the
 * observer and is also the view id of its EditText, so the value field is looked up by handle.
 * Clicks on a line's buttons go as handle-based commands to an observer held through a weak
 * reference. saveToBundle and populateFromBundle write and read the same per-line sequence, focus
 * flags included, so the lines survive activity recreation.
 */
package com.alnetra.handysafe.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.TReader2;
import com.alnetra.handysafe.model.TSafeFieldType;
import com.alnetra.handysafe.model.TWriter2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

class LineListControl {

	/**
	 * Order here must match the layout's child order, since every add, remove and move touches
	 * both at the same index.
	 */
	private ArrayList<LineControl> mLineArray = new ArrayList<LineControl>();
	/**
	 * Next handle to hand out; it only grows, so handles stay distinct even after removeAllLines.
	 */
	private int mHandleCounter;
	private LinearLayout mLayout;
	private static final String KEY = "com.alnetra.handysafe.linelistcontrol";
	/**
	 * Held weakly so this control does not keep the observer alive; once it is collected, click
	 * signals are dropped.
	 */
	private WeakReference<CommandObserver> mObserver;

	LineListControl(LinearLayout aLayout, CommandObserver aObserver) {
		mLayout = aLayout;
		mObserver = new WeakReference<CommandObserver>(aObserver);
	}

	int countLines() {
		return mLineArray.size();
	}

	LineControl getLine(int aIndex) {
		return mLineArray.get(aIndex);
	}

	/**
	 * Linear search by handle; returns -1 when no line carries it, for example after that line was
	 * removed.
	 */
	int handle2Index(int aHandle) {
		ArrayList<LineControl> v = mLineArray;
		for (int i = 0; i < v.size(); ++i) {
			if (v.get(i).getHandle() == aHandle) {
				return i;
			}
		}
		return -1;
	}

	void invalidate() {
		mLayout.invalidate();
	}

	LineControl appendLine(
			EditCardActivity aContext,
			int aFactoryId,
			String aLabel,
			String aValue,
			int aIconId) {
		return insertLine(countLines(), aContext, aFactoryId, aLabel, aValue, aIconId);
	}

	LineControl insertLine(
			int aIndex, 
			EditCardActivity aContext,
			int aFactoryId,
			String aLabel,
			String aValue,
			int aIconId) {
		// The handle is taken before the counter moves, so the first line gets 0 and the next gets
		// 1. The label type is not set here, so mType stays 0 until setLabelType is called.
		LineControl line = new LineControl(aContext, aFactoryId, mHandleCounter);
		mHandleCounter++;
		line.setLabel(aLabel);
		line.setValue(aValue);
		line.setIcon(aIconId);
		// aIndex must lie in 0..size. A larger index makes ArrayList throw before the view is
		// added, which keeps list and layout aligned.
		if (aIndex == mLineArray.size()) {
			mLineArray.add(line);
			mLayout.addView(line.getView());
		} else {
			mLineArray.add(aIndex, line);
			mLayout.addView(line.getView(), aIndex);
		}
		return line;
	}

	/**
	 * Removes at the same index in both list and layout; the index, not the handle, selects the
	 * line.
	 */
	void removeLine(int aIndex) {
		mLineArray.remove(aIndex);
		mLayout.removeViewAt(aIndex);
		invalidate();
	}

	void removeAllLines() {
		mLineArray.clear();
		mLayout.removeAllViews();
		invalidate();
	}

	/**
	 * Moving up needs an index above 0. Moving down needs an index below count minus 2, so with 5
	 * lines index 2 may move down but index 3 may not.
	 */
	boolean canMove(int aIndex, boolean aDown) {
		if (!aDown) {
			return aIndex > 0;
		}
		return aIndex < (countLines() - 2);
	}

	void moveLine(int aIndex, boolean aDown) {
		// Checked only when assertions are enabled; otherwise a bad index surfaces as an
		// IndexOutOfBoundsException from get.
		assert (canMove(aIndex, aDown));
		LineControl v1 = mLineArray.get(aIndex);
		LineControl v2 = mLineArray.get(aDown ? (aIndex + 1) : (aIndex - 1));
		mLineArray.set(aIndex, v2);
		mLineArray.set(aDown ? (aIndex + 1) : (aIndex - 1), v1);
		// Moving index 1 down: removing child 1 shifts v2 to position 1, and inserting v1 at 2
		// places it after v2, which matches the swapped list.
		mLayout.removeViewAt(aIndex);
		mLayout.addView(v1.getView(), aDown ? (aIndex + 1) : (aIndex - 1));
	}

	interface CommandObserver {
		void changeLabel(int handle);
		void changeIcon(int handle);
		void removeItem(int handle);
		void addItem(int handle);
		void moveItem(int handle, boolean down);
	}

	private void signalChangeLabel(int handle) {
		if (mObserver.get() != null) {
			mObserver.get().changeLabel(handle);
		}
	}

	private void signalChangeIcon(int handle) {
		if (mObserver.get() != null) {
			mObserver.get().changeIcon(handle);
		}
	}

	private void signalRemoveItem(int handle) {
		if (mObserver.get() != null) {
			mObserver.get().removeItem(handle);
		}
	}
	
	private void signalAddItem(int handle) {
		if (mObserver.get() != null) {
			mObserver.get().addItem(handle);
		}
	}
	
	
	/**
	 * Inner class, so its click listeners call the outer signal methods with this line's handle.
	 */
	class LineControl {
		private int mHandle, mFactoryId;
		private int mType;
		private int mIcon;
		private View mView;
		private boolean mDeleteButtonEnabled;
		private final View.OnClickListener mAddClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signalAddItem(getHandle());
			}
		};

		private final View.OnClickListener mRemoveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signalRemoveItem(getHandle());
			}
		};

		private final View.OnClickListener mChangeIconClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signalChangeIcon(getHandle());
			}
		};

		private final View.OnClickListener mChangeLabelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signalChangeLabel(getHandle());
			}
		};

		LineControl(EditCardActivity aContext, int aFactoryId, int aHandle) {
			mHandle = aHandle;
			// The factory id selects the layout via the activity; it is kept so saveToBundle can
			// rebuild the same kind of line.
			mView = aContext.getFactory(aFactoryId).create();
			mFactoryId = aFactoryId;
			
			// Optimization: set handle as identifier, so we can
			// access view by handle directly
			EditText e = (EditText) mView.findViewById(R.id.EditText01);
			// Every later value lookup relies on this renaming. Without an EditText01, getValue
			// returns an empty string and setValue does nothing.
			if (e != null) {
				e.setId(getHandle());
			}

			Button b = getLabelControl();
			if (b != null) {
				b.setOnClickListener(mChangeLabelClickListener);
			}

			ImageButton ib = getTitleIcon();
			if (ib != null) {
				ib.setOnClickListener(mChangeIconClickListener);
			}

			ImageButton add = getAddButton();
			if (add != null) {
				add.setOnClickListener(mAddClickListener);
			}

			ImageButton del = getDelButton();
			if (del != null) {
				del.setOnClickListener(mRemoveClickListener);
			}
		}

		void requestFocus() {
			getValueControl().requestFocus();
		}

		String getLabel() {
			Button b = getLabelControl();
			return (String) (b == null ? "" : b.getText());
		}

		void setLabel(String aLabel) {
			Button b = getLabelControl();
			if (b != null) {
				b.setText(aLabel);
			}
		}
		
		int getLabelType() {
			return mType;
		}

		/**
		 * The raw type is stored for saving, while the input class is chosen from the index that
		 * TSafeFieldType maps it to.
		 */
		void setLabelType(int aType) {
			mType = aType;
			setInputType(TSafeFieldType.getIndexByType(aType));
		}

		String getValue() {
			EditText e = getValueControl();
			return e == null ? "" : e.getText().toString();
		}

		void setValue(String aValue) {
			EditText e = getValueControl();
			if (e != null) {
				e.setText(aValue);
			}
		}

		int getIcon() {
			return mIcon;
		}

		void setIcon(int aIcon) {
			mIcon = aIcon;
			ImageButton ib = getTitleIcon();
			if (ib != null) {
				// The stored icon id is a key passed to IconsMap, not a drawable resource itself.
				ib.setImageResource(IconsMap.getCardIcon(aIcon));
			}
		}

		View getView() {
			return mView;
		}

		int getHandle() {
			return mHandle;
		}
		
		int getFactoryId() {
			return mFactoryId;
		}
		
		private Button getLabelControl() {
			return (Button) mView.findViewById(R.id.Button01);
		}

		EditText getValueControl() {
			return (EditText) mView.findViewById(getHandle());
		}

		private ImageButton getTitleIcon() {
			return (ImageButton) mView.findViewById(R.id.ImageView01);
		}

		private ImageButton getDelButton() {
			return (ImageButton) mView.findViewById(R.id.ImageButton01);
		}

		private ImageButton getAddButton() {
			return (ImageButton) mView.findViewById(R.id.ImageButton02);
		}

		/**
		 * Indexes 0 and 3 give plain text, 1 a phone keypad and 2 date and time; any other index
		 * leaves the input type as it was.
		 */
		private void setInputType(int index) {
			EditText e = getValueControl();
			switch (index) {
			case 0:
			case 3:
				e.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 1:
				e.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case 2:
				e.setInputType(InputType.TYPE_CLASS_DATETIME);
				break;
			}
		}

		public void setDeleteButtonEnabled(boolean b) {
			mDeleteButtonEnabled = b;
			ImageButton delButton = getDelButton();
			if (delButton != null) {
				// INVISIBLE keeps the button's space in the layout, so the row does not shift when
				// deletion is toggled.
				delButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
			}
		}

		/**
		 * Save/load the focus states and the delete button state for
		 *  instance state preservation. The other fields are serialized
		 *  separately.
		 */
		public void writeFocusState(TWriter2 w) {
			// Writes five focus flags in the order label, value, icon, delete, add, then the
			// delete-enabled flag; readFocusState reads them in exactly this order.
			View v = getLabelControl();
			w.writeInt(v != null && v.isFocused() ? 1 : 0);

			v = getValueControl();
			w.writeInt(v != null && v.isFocused() ? 1 : 0);

			v = getTitleIcon();
			w.writeInt(v != null && v.isFocused() ? 1 : 0);

			v = getDelButton();
			w.writeInt(v != null && v.isFocused() ? 1 : 0);
			
			v = getAddButton();
			w.writeInt(v != null && v.isFocused() ? 1 : 0);
			
			w.writeInt(mDeleteButtonEnabled ? 1 : 0);
		}

		public void readFocusState(TReader2 r) throws IOException {
			
			View v = getLabelControl();
			// An int is read even when the control is absent, so the stream stays aligned for the
			// fields that follow.
			int i = r.nextInt();
			if (v != null && i != 0) {
				v.requestFocus();
			}

			v = getValueControl();
			i = r.nextInt();
			// A restored value field also gets its whole text selected.
			if (v != null && i != 0) {
				v.requestFocus();
				((EditText) v).selectAll();
			}

			v = getTitleIcon();
			i = r.nextInt();
			if (v != null && i != 0) {
				v.requestFocus();
			}

			v = getDelButton();
			i = r.nextInt();
			if (v != null && i != 0) {
				v.requestFocus();
			}
			
			v = getAddButton();
			i = r.nextInt();
			if (v != null && i != 0) {
				v.requestFocus();
			}
			setDeleteButtonEnabled(r.nextInt() == 1);
		}
	}

	/**
	 * Creates the view of a line.
	 */
	interface ControlFactory {
		View create();
	}

	/**
	 * The bundle must hold bytes under KEY written by saveToBundle. Lines are appended to any
	 * already present rather than replacing them.
	 */
	void populateFromBundle(EditCardActivity aContext, Bundle savedInstanceState) throws IOException {
		TReader2 r = new TReader2(savedInstanceState.getByteArray(KEY));
		int c = r.nextInt();
		for (int i = 0; i < c; ++i) {
			int factoryId = r.nextInt();
			int handle = r.nextInt();
			String label = r.nextString();
			int type = r.nextInt();
			String value = r.nextString();
			int iconId = r.nextInt();
			// The saved handle is reused instead of a new one, so handles the observer already
			// knows stay valid.
			LineControl line = new LineControl(aContext, factoryId, handle);
			line.setLabel(label);
			line.setLabelType(type);
			line.setValue(value);
			line.setIcon(iconId);
			line.readFocusState(r);
			mLineArray.add(line);
			mLayout.addView(line.getView());
			// With saved handles 0, 3 and 7 the counter reaches 7, and the increment after the
			// loop makes it 8. With no saved lines it only goes up by one.
			mHandleCounter = Math.max(mHandleCounter, handle);
		}
		mHandleCounter++;
	}
	
	/**
	 * Per line: factory id, handle, label, type, value, icon, then the focus block;
	 * populateFromBundle reads the same fields in the same order.
	 */
	void saveToBundle(Bundle outState) {
		TWriter2 w = new TWriter2();
		w.writeInt(mLineArray.size());
		for (LineControl v : mLineArray) {
			w.writeInt(v.getFactoryId());
			w.writeInt(v.getHandle());
			w.writeStringCheck(v.getLabel());
			w.writeInt(v.getLabelType());
			w.writeStringCheck(v.getValue());
			w.writeInt(v.getIcon());
			v.writeFocusState(w);
		}
		outState.putByteArray(KEY, w.getBytes());
	}
}
