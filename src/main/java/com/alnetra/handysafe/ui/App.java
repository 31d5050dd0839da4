/*
 * Application singleton that prepares the model in onCreate, then creates the shared TrashManager
 * and ActivityCounter and registers receivers for screen-off and memory-card media events.
 * Activities reach these through getInstance and its getters. Mount changes are passed to
 * registered observers through mMountHandler. When the locale changes, the standard template
 * folder and its cards are removed and the XML templates are imported again. Bitmap drawables are
 * cached per resource id.
 */
package com.alnetra.handysafe.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.alnetra.drm.DrmModel;
import com.alnetra.handysafe.model.Card;
import com.alnetra.handysafe.model.Folder;
import com.alnetra.handysafe.model.GraphicalCard;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.model.XmlImport;

import java.io.IOException;
import java.util.Locale;
import java.util.WeakHashMap;

public class App extends Application {
	interface SdCardMountObserver {
		void onMountStateChanged(boolean aIsMounted);
	}

	private SparseArray<BitmapDrawable> iDrawableCache = new SparseArray<BitmapDrawable>();

	/**
	 * Created as a field initializer, so it binds to the looper of the thread constructing App,
	 * which for an Application is the main thread. Each message is passed to every live observer,
	 * reporting mounted when arg1 == 1.
	 */
	private final Handler mMountHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			for (SdCardMountObserver it : mSdCardMountObservers.keySet()) {
				if (it != null) {
					it.onMountStateChanged(msg.arg1 == 1);
				}
			}
			return true;
		}
	});

	/**
	 * Used as a weak set. The values are always null, and a key disappears once its observer is
	 * garbage-collected, so an activity that never unregistered does not stay reachable through
	 * this map.
	 */
	private final WeakHashMap<SdCardMountObserver, Object> mSdCardMountObservers = new WeakHashMap<SdCardMountObserver, Object>();

	public void onCreate() {
		super.onCreate();
		DrmModel.SetPath(getFilesDir().getAbsolutePath());
		Configuration conf = new Configuration();
		conf.setTo(getResources().getConfiguration());
		mCurrentLocale = conf.locale;
		// An IOException from prepareModel skips every later step, so the trash manager and
		// activity counter stay null and neither receiver is registered.
		try {
			prepareModel();
			iTrashManager = new TrashManager(this);
			iActivityCounter = new ActivityCounter(this);
			createScreenOffReciever();
			createSdCardMountReciever();
		} catch (IOException e) {
			Toast.makeText(this, "Critical error: can't load model",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} 
	}

	private void createScreenOffReciever() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

		ScreenOfReciever reciever = new ScreenOfReciever();
		registerReceiver(reciever, filter);
	}

	private void createSdCardMountReciever() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry a file: URI as their data, so without this scheme the filter
		// would match none of them.
		filter.addDataScheme("file");
		registerReceiver(new SdCardMountReciever(), filter);
	}

	public TrashManager getTrashManager() {
		return iTrashManager;
	}

	public ActivityCounter getActivityCounter() {
		return iActivityCounter;
	}

	private TrashManager iTrashManager;
	private ActivityCounter iActivityCounter;

	private void prepareModel() throws IOException {
		Model model = Model.getInstance();
		Folder.RegisterFoldersL(model);
		Folder.CreateRootFolderL(model, "root");
		Card.RegisterCardsL(model);
		GraphicalCard.RegisterGraphicalCardL(model);
		XmlImport.RegisterAsGraphicalTemplatesL(model, this);

	}

	public static App getInstance(Context ctx) {
		// the application context is this App
		return (App) ctx.getApplicationContext();
	}

	/**
	 * Loads the drawable on first request and keeps it for the process lifetime with no eviction.
	 * The id must name a bitmap resource, or the cast throws. After an OutOfMemoryError it
	 * requests garbage collection twice and loads again; an error from that second load is not
	 * caught.
	 */
	public Drawable getCachedBitmap(int id) {

		BitmapDrawable d = iDrawableCache.get(id);

		if (d == null) {
			
			try{
				d = (BitmapDrawable)getResources().getDrawable(id);
			} catch (OutOfMemoryError e) {
				Log.d("App", "Can't load image: OutOfMemoryError -> try to recycle");
				System.gc();
				System.gc();
			}
			d = (BitmapDrawable)getResources().getDrawable(id);
			iDrawableCache.put(id, d);
		}

		return d;
	}

	Handler getMountHandler() {
		return mMountHandler;
	}

	/**
	 * Registering the same observer twice leaves a single entry.
	 */
	void registerSdCardMountObserver(SdCardMountObserver aObserver) {
		mSdCardMountObservers.put(aObserver, null);
	}

	void unregisterSdCardMountObserver(SdCardMountObserver aObserver) {
		mSdCardMountObservers.remove(aObserver);
	}

	private Locale mCurrentLocale;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change of locale rebuilds the templates; other configuration changes such as
		// rotation do nothing here.
		if (!newConfig.locale.equals(mCurrentLocale)) {
			mCurrentLocale = newConfig.locale;

			Model.Session s = null;
			try {
				s = Model.getInstance().SessionL(this);
				if (s.CheckPassword()) {
					MFolder template = (MFolder) s
							.OpenItemL(ModelDef.KSyncUidStandardTemplateFolder);
					ItemCollection cards = template.GetCardsL(s);
					// Every card of the template folder is removed first, then the folder itself,
					// and only then are the templates imported again.
					for (ItemCollection.TIterator it = cards.Iterator(); !it
							.IsDone(); it.Next()) {
						s.RemoveItemL(it.CurrentItemL(s));
					}
					s.RemoveItemL((MItem) template);
					XmlImport.RegisterAsGraphicalTemplatesL(Model.getInstance(),
							this);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (s != null) {
					s.close();
				}
			}
		}
	}
}
