package com.alnetra.handysafe.ui;

import android.app.Activity;
import android.content.Context;

import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.TRecordFormat;

import java.io.IOException;

/**
 * Model helpers shared by the screens: tree checks, the trash count, conversion of plain cards to
 * graphical ones, comparison of cards and deletion into the trash.
 */
public final class ModelUtils {

	private ModelUtils() {
	}

	/**
	 * True when aItemId is aAncestorId or lies below it; the walk follows the parents up to -1.
	 */
	public static boolean IsDescendantL(Model.Session aSession, int aAncestorId, int aItemId) throws IOException {
		for (int id = aItemId; id != -1; id = aSession.ItemParentL(id)) {
			if (id == aAncestorId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False when the destination is the item itself or lies below it, or cannot be read.
	 */
	public static boolean ValidateFolderAsDestinationL(int aItemId, int aDestinationId, Context aCtx) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(aCtx);
			return !IsDescendantL(s, aItemId, aDestinationId);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Subfolders plus cards directly in the trash folder (102); 0 while it does not exist.
	 */
	public static int CountTrashedItemsL(Model.Session aSession) throws IOException {
		if (!aSession.ItemExistsL(ModelDef.KSyncUidTrashFolder)) {
			return 0;
		}
		MFolder trash = (MFolder) aSession.OpenItemL(ModelDef.KSyncUidTrashFolder);
		return trash.GetSubfoldersL(aSession).Count() + trash.GetCardsL(aSession).Count();
	}

	/**
	 * A new, unsaved graphical card (format 5) with the plain card's id, parent, name, icon,
	 * fields and note; its foreground is the icon and its background 1.
	 */
	public static MGraphicalCard ConvertToGraphicalCardL(Model.Session aSession, MCard aCard) {
		MItem src = (MItem) aCard;
		MItem item = aSession.getModel().NewItemL(TRecordFormat.EFormatGraphicalCard);
		item.SetId(src.Id());
		item.SetParentId(src.ParentId());
		item.SetNameL(src.Name());
		item.SetIconId(src.IconId());
		MCard card = (MCard) item;
		for (int i = 0; i < aCard.FieldCount(); i++) {
			card.AddFieldL(aCard.FieldType(i), aCard.Prompt(i), aCard.Value(i));
		}
		card.SetNoteL(aCard.Note());
		MGraphicalCard res = (MGraphicalCard) item;
		res.SetForeground(src.IconId());
		res.SetBackground(1);
		return res;
	}

	/**
	 * True when both cards have the same name, icon, note and fields, and graphical cards the same
	 * foreground and background.
	 */
	public static boolean Compare(MCard aLeft, MCard aRight) {
		MItem left = (MItem) aLeft;
		MItem right = (MItem) aRight;
		if (!left.Name().equals(right.Name()) || left.IconId() != right.IconId()
				|| !aLeft.Note().equals(aRight.Note()) || aLeft.FieldCount() != aRight.FieldCount()) {
			return false;
		}
		for (int i = 0; i < aLeft.FieldCount(); i++) {
			if (aLeft.FieldType(i) != aRight.FieldType(i) || !aLeft.Prompt(i).equals(aRight.Prompt(i))
					|| !aLeft.Value(i).equals(aRight.Value(i))) {
				return false;
			}
		}
		if (aLeft instanceof MGraphicalCard || aRight instanceof MGraphicalCard) {
			if (!(aLeft instanceof MGraphicalCard && aRight instanceof MGraphicalCard)) {
				return false;
			}
			MGraphicalCard l = (MGraphicalCard) aLeft;
			MGraphicalCard r = (MGraphicalCard) aRight;
			return l.Foreground() == r.Foreground() && l.Background() == r.Background();
		}
		return true;
	}

	/**
	 * Moves the item to the trash and records its former parent with the trash manager.
	 */
	public static void cmdDelete(MItem aItem, Activity aActivity) {
		Model.Session s = null;
		try {
			s = Model.getInstance().SessionL(aActivity);
			int oldParent = aItem.ParentId();
			Model.EnsureTrashFolderL(s, aActivity);
			aItem.SetParentId(ModelDef.KSyncUidTrashFolder);
			aItem.SaveL(s);
			App.getInstance(aActivity).getTrashManager().putItem(aItem.Id(), oldParent);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}
}
