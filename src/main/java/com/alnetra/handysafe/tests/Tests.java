/*
 * Debug routines that exercise the model, serializer, native database and drawing code, and report
 * results through Log.d. Each routine that opens a Model.Session or CSdbDatabase closes it in a
 * finally block, even when an IOException is caught and printed. testReaderWriter2 writes values
 * with TWriter2 and reads them back with TReader2 in the same order. dumpXmlTemplates packs
 * template cards into one length-prefixed byte stream written to a file.
 */
package com.alnetra.handysafe.tests;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alnetra.handysafe.gfx.Form;
import com.alnetra.handysafe.gfx.TextDrawing;
import com.alnetra.handysafe.model.Folder;
import com.alnetra.handysafe.model.GraphicalCard;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.TReader2;
import com.alnetra.handysafe.model.TWriter2;
import com.alnetra.handysafe.syncdb.CSdbDatabase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class Tests {
	
	private Tests() {}
	
	/**
	 * Depth-first walk. Each level adds one space to the prefix, and a folder's subfolders are
	 * printed before its cards.
	 */
	private static void printTree(String shift, Model.Session session, int id) throws IOException {		
		MFolder rf = (MFolder)session.OpenItemL(id);
		Log.d("Tests", shift + 
				(Folder)rf + " " + ((Folder)rf).Id());
		ItemCollection subfolders = rf.GetSubfoldersL(session);		
		for(ItemCollection.TIterator it = subfolders.Iterator(); !it.IsDone(); it.Next()) {					
			// Recurses with the child folder's id, so the folder is reopened through the session
			// at the next level.
			printTree(shift + " ", session, it.CurrentId());						
		}
		ItemCollection cards = rf.GetCardsL(session);
		for(ItemCollection.TIterator it = cards.Iterator(); !it.IsDone(); it.Next()) {
			Log.d("Tests", shift + " " +							
					it.CurrentItemL(session)); 
		}		
	}
	

	/**
	 * Opens a session, sets an empty password, logs whether the session accepts it, then prints
	 * the tree from item 0.
	 */
	static public void testModel( Context ctx) {			
		Model model = Model.getInstance();
		Model.Session session = null;
		try {		
			session = model.SessionL(ctx);
			model.SetPasswordL("", ctx);
			Log.d("Tests", Boolean.toString(session.CheckPassword()));			
			printTree("", session, 0);
			Log.d("Tests", "done");						
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			if(session != null) {
				session.close();
			}
		}			
	}
	
	/**
	 * Round trip: the read loop must consume values in exactly the order the write loop produced
	 * them.
	 */
	static public void testReaderWriter2() {
		TWriter2 w2 = new TWriter2();		
		int v = 1;
		for(int i =0; i < 10; i ++) {
			w2.writeInt(v);
			w2.writeStringCheck("TestString");
			w2.writeStringCheck("v: " + Integer.valueOf(v).toString());
			w2.writePoint(new Point(i, v));
			// v goes 1, 10, 100 … 1000000000 across the ten writes. The largest written value
			// still fits in an int, and the product after the last pass is never written.
			v *= 10;			
		}
		// 4294967295 is 2^32 − 1, the largest unsigned 32-bit value, read back into a long by
		// nextUint32 so it doesn't go negative.
		w2.writeUint32(4294967295L);
		
		TReader2 r2 = new TReader2(w2.getBytes());
		try {
			for(int i =0; i < 10; i ++) {
				v = r2.nextInt();
				String ts = r2.nextString();
				String vs = r2.nextString();
				android.graphics.Point point = r2.nextPoint();
				Log.d("Tests", "v: " + v + " ts: " + ts + " vs: " + vs + " point " + point);
			}
			long v1 = r2.nextUint32();
			Log.d("Tests", "long: " +  v1);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static public void testDb2(Context ctx) {
		String path = ctx.getFilesDir().getAbsolutePath() + "/safe"; 
		Log.d("Tests", path);
		CSdbDatabase  db = null;
		try {
			db = new CSdbDatabase();
			db.open(path, 0x10009aed);
			Log.d("Tests", "Check password: " +  db.checkPassword(""));
			Log.d("Tests", "Name: " + db.name());
			Log.d("Tests", "Version: " + db.version());
			Log.d("Tests", "RecordBlockSize: " + db.recordBlockSize());
			// First pass with a null array only gets the count of records under parent −1, which
			// the log labels root.
			int count = db.recordUids(-1, null, (short)0, (short)0, 0);
			Log.d("Tests", "root count: " + count);
			// The array is sized from the first pass, so the second call fills exactly count uids.
			int[] uids = new int[count];
			db.recordUids(-1, uids, (short)0, (short)0, 0);
			Log.d("Tests", "root : " + Arrays.toString(uids));
			
			for(int i: uids) {
				int size = db.recordSize(i);
				short attr = db.recordAttr(i);
				Log.d("Tests", "record " + i + " size: " + size);
				Log.d("Tests", "record " + i + " attr: " + attr);
			}			
			
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			if(null != db) {
				db.release();				
			}
		}
		
	}

	static final String TEXT = "ole-ole, otake trolle, na prostorah bugagi!";
	
	/**
	 * Wraps TEXT with a default Paint and logs each line that TextDrawing.wrapText returns.
	 */
	static public String [] testWrapping() {
		Paint p = new Paint();
	    Log.d("testWrapping", "default paint = " + p);	    
	    float[] width = {75.f};
	    String[] ans = TextDrawing.wrapText(TEXT, p, 100, width);
	    Log.d("testWrapping", "ans.length = " + ans.length);
	    for(int i = 0; i < ans.length; i++) {
	    	Log.d("testWrapping", ans[i]);
	    }
	    return ans;		
	}
	
	/**
	 * Loads item 4 as a card into a Form, lays it out in a 390×390 rectangle, and draws it onto a
	 * new bitmap of that size. Returns null if an IOException occurs.
	 */
	public static Bitmap textForm(Context aCtx) {		
		Model.Session s = null;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)aCtx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			s = Model.getInstance().SessionL(aCtx);    		
			MItem item = s.OpenItemL(4);
			Log.d("textForm", item.toString());
			Form form = new Form(false); 
			form.LoadL((MCard) item, aCtx, null);
			RectF rect = new RectF(0, 0, 390, 390);
			form.ResizeL(rect, aCtx);
		    // The bitmap's size is taken from the same rectangle passed to ResizeL, so the drawn
		    // form fills it exactly.
		    Bitmap bitmap = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);
		    Canvas gc = new Canvas(bitmap);
		    form.Draw(gc, rect, null);
		    return bitmap;
		} catch (IOException e) {			
			e.printStackTrace();
			return null;
		} finally {
			if(null != s) {
				s.close();
			}
		}						
	}
	
	/**
	 * Output layout: the card count as an int, then for each card its buffer length as an int
	 * followed by that many bytes.
	 */
	public static void dumpXmlTemplates(Context aCtx) {
		Model.Session s = null;
		try {
		    MFolder folder = (MFolder) (s = Model.getInstance().SessionL(aCtx)).OpenItemL(ModelDef.KSyncUidStandardTemplateFolder);
		    TWriter2 writer = new TWriter2();
		    ItemCollection collection =  folder.GetCardsL(s);		    
		    writer.writeInt(collection.Count());
			for(ItemCollection.TIterator it = collection.Iterator(); !it.IsDone(); it.Next()) {
		    	// Each card in the template folder is cast to GraphicalCard, so any other item
		    	// type there throws ClassCastException.
		    	GraphicalCard card = (GraphicalCard) it.CurrentItemL(s);
		    	byte[] buf = card.SaveToBufferL();
		    	writer.writeInt(buf.length);
		    	writer.writeNbytes(buf);		    	
			}
		    RandomAccessFile file = new RandomAccessFile("/sdcard/dumpTemplates.dat", "rw");
		    // Opening with "rw" keeps existing content, so the length is cut to 0 first to keep a
		    // longer old dump from leaving trailing bytes.
		    file.setLength(0);
		    file.write(writer.getBytes());
		    file.close();
		    
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(null != s) {
				s.close();
			}
		}
		
	}
	
};
