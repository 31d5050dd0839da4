/*
 * Exercises the native record store through Model and its sessions. It creates databases, saves
 * items of different formats and reads them back, lists children by parent and format, moves and
 * removes items, and opens the raw CSdbDatabase directly. Each test creates its own database with
 * CreateDatabaseL before opening a session or the store. Sessions and the store are closed in
 * finally blocks, so a failing assertion leaves no handle open.
 */
package com.alnetra.handysafe.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.syncdb.CSdbDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The native record store, through the model's sessions as the app uses it. */
public class RecordStoreTest extends AppTestBase {

	private final Context mCtx = RuntimeEnvironment.getApplication();
	private final Model mModel = Model.getInstance();

	/**
	 * Creates an item of aFormat under aParent and saves it. With SetId(-1), SaveL gives the item
	 * a fresh id, which the callers then read through Id().
	 */
	private MItem save(Model.Session aSession, int aFormat, String aName, int aParent) throws IOException {
		MItem item = mModel.NewItemL(aFormat);
		item.SetNameL(aName);
		item.SetParentId(aParent);
		item.SetId(-1);
		item.SaveL(aSession);
		return item;
	}

	@Test
	public void itemsPersistAcrossLoginsWithTheRightPasswordOnly() throws Exception {
		mModel.CreateDatabaseL(mCtx, "pw");
		Model.Session s = mModel.SessionL(mCtx);
		MItem folder = save(s, 1, "Folder", 0);
		MItem card = mModel.NewItemL(2);
		card.SetNameL("Card");
		card.SetParentId(folder.Id());
		card.SetId(-1);
		((MCard) card).AddFieldL(6, "PIN", "1234");
		card.SaveL(s);
		// A blank format-1 item saved as 102 later shows up beside "Folder" among the root
		// folders.
		mModel.NewItemL(1).SaveAsL(s, 102);
		s.close();
		// Saved ids lie above 0xFFFF (65535) and grow in save order.
		assertTrue(folder.Id() > 0xFFFF && card.Id() > folder.Id());
		try {
			// A wrong password throws IOException, while "pw" is accepted.
			mModel.SetPasswordL("other", mCtx);
			fail();
		} catch (IOException expected) {
		}
		mModel.SetPasswordL("pw", mCtx);
		s = mModel.SessionL(mCtx);
		try {
			// a session already holds the database open: the password is still checked
			try {
				mModel.SetPasswordL("other", mCtx);
				fail();
			} catch (IOException expected) {
			}
			mModel.SetPasswordL("pw", mCtx);
			// a graphical card whose name field is replaced still loads after saving
			MItem named = save(s, 5, "Old", folder.Id());
			((MGraphicalCard) named).AddFieldL(0, "", "New", 1);
			named.SaveL(s);
			assertEquals("New", s.OpenItemL(named.Id()).Name());
			// GetChildrenL(0, 1) lists the root's format-1 children: "Folder" first, then 102.
			assertArrayEquals(new int[] {folder.Id(), 102}, s.GetChildrenL(0, 1).Array());
			MCard back = (MCard) s.OpenItemL(card.Id());
			assertEquals("1234", back.Value(0));
			assertEquals(folder.Id(), s.ItemParentL(card.Id()));
			assertEquals(2, s.ItemFormatL(card.Id()));
		} finally {
			s.close();
		}
	}

	@Test
	public void childrenByFormatMoveAndRemoveWithChildren() throws Exception {
		mModel.CreateDatabaseL(mCtx, "");
		Model.Session s = mModel.SessionL(mCtx);
		try {
			MItem a = save(s, 1, "A", 0);
			MItem b = save(s, 1, "B", 0);
			MItem card = save(s, 5, "Card", a.Id());
			MItem inner = save(s, 1, "Inner", a.Id());
			save(s, 2, "Deep", inner.Id());
			// The three-argument call lists a's direct children in save order. "Deep" sits under
			// inner, so it is not included.
			assertArrayEquals(new int[] {card.Id(), inner.Id()}, s.GetChildrenL(a.Id(), 0, 0).Array());
			assertArrayEquals(new int[] {card.Id()}, s.GetChildrenL(a.Id(), 5).Array());
			// Only direct children are filtered by format, so the format-2 item under inner does
			// not count.
			assertEquals(0, s.GetChildrenL(a.Id(), 2).Count());
			card.SetParentId(b.Id());
			card.SaveL(s);
			assertArrayEquals(new int[] {card.Id()}, s.GetChildrenL(b.Id(), 0, 0).Array());
			// Removing a also removes inner and its child. The card survives because it was moved
			// to b first.
			s.RemoveItemL(a);
			assertFalse(s.ItemExistsL(a.Id()));
			assertFalse(s.ItemExistsL(inner.Id()));
			assertTrue(s.ItemExistsL(card.Id()));
			assertArrayEquals(new int[] {b.Id()}, s.GetChildrenL(0, 1).Array());
		} finally {
			s.close();
		}
	}

	@Test
	public void storeKeepsWhatCreateGaveAndRefusesAnotherCreator() throws Exception {
		mModel.CreateDatabaseL(mCtx, "pw");
		CSdbDatabase db = new CSdbDatabase();
		try {
			// Opens the raw store with the creator value the model uses. A different creator is
			// refused further down.
			db.open(Model.getDatabasePath(mCtx), 0x10009aed);
			assertEquals(2, db.version());
			assertEquals(0x100, db.recordBlockSize());
			assertEquals(0, db.checkPassword("PW"));
			try {
				db.changePassword("wrong", "x");
				fail();
			} catch (IOException expected) {
			}
			try {
				// An id with no record makes recordSize throw.
				db.recordSize(12345);
				fail();
			} catch (IOException expected) {
			}
			try {
				db.open(Model.getDatabasePath(mCtx), 0x1234);
				fail();
			} catch (IOException expected) {
			}
		} finally {
			// release runs in finally, so the native handle is freed even when an assertion fails.
			db.release();
		}
	}
}
