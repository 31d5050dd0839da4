/*
 * Lists the subfolders and cards of one folder for the explorer views, reading them through a
 * model session and sorting them for display. It observes the model and re-reads the folder after
 * item events; if the shown folder itself is deleted or moved to the trash, it calls
 * ExplorerActivity.cmdBack() instead. After each read it sets the activity title to the folder's
 * path. The activity is held through a weak reference, and unBind() ends observation and drops the
 * state, after which getCount() reports zero.
 */
package com.alnetra.handysafe.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.Folder;
import com.alnetra.handysafe.model.ItemCollection;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ExplorerAdapter extends BaseAdapter {

    protected ArrayList<MItem> mItems;
    protected LayoutInflater mInflater;
    /**
     * The folder currently shown; null after a failed read or after unBind().
     */
    private MItem mFolder;
    /**
     * Weak, so the adapter does not keep a closed activity alive; title updates and back
     * navigation are skipped once the activity has been collected.
     */
    private WeakReference<ExplorerActivity> mActivity;
    protected WindowManager mWndManager;
    /**
     * Fixed cell size applied to every grid view, computed once from screen density.
     */
    private AbsListView.LayoutParams mLayoutParams;

    private final Model.ModelObserver mModelObserver = new Model.ModelObserver() {

        @Override
        public void HandleChangeItemL(MItem aItem) {
            handleModelChanged(aItem, false);
        }

        @Override
        public void HandleCreateItemL(MItem aItem) {
            handleModelChanged(aItem, false);
        }

        @Override
        public void HandleDatabaseUpdatedL(int aReason) {
        }

        @Override
        public void HandleDeleteItemL(MItem aItem) {
            handleModelChanged(aItem, true);
        }

        @Override
        public void HandleParentChangedL(MItem aItem, int aOldParent) {
            // moving into the trash folder counts as a deletion
            handleModelChanged(aItem, aItem.ParentId() == ModelDef.KSyncUidTrashFolder);
        }

        @Override
        public void HandlePasswordSetL() {
        }
    };

    ExplorerAdapter(int aFolderId, ExplorerActivity aActivity) {
        mItems = new ArrayList<MItem>();
        mActivity = new WeakReference<ExplorerActivity>(aActivity);
        // The inflater must be set before readFolder, which uses its context to open a session;
        // the window manager must be set before initLayoutParams.
        mInflater = (LayoutInflater)aActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWndManager = (WindowManager)aActivity.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
        readFolder(aFolderId);
        notifyDataSetChanged();
        // Observation starts only after the first read and lasts until unBind().
        Model.getInstance().RegisterObserverL(mModelObserver);
    }

    
	public void unBind() {
		Model.getInstance().UnregisterObserver(mModelObserver);
		mActivity = null;
		mInflater = null;
		mFolder = null;
		mItems = null;
	}

	public int getCount() {
        return mItems == null
                ? 0
                : mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0; rows are identified by position.
        return 0;
    }

    public View getView(int aIndex, View aConvertView, ViewGroup aParent) {

        View res = aConvertView;
        ArrayList<MItem> items = mItems;

        if(res == null) {
            res = mInflater.inflate(R.layout.icon_with_text, null);
        }

        // Applied to recycled views too, so every cell gets the same size.
        res.setLayoutParams(mLayoutParams);
        
        ImageView imageView = (ImageView)res.findViewById(R.id.ImageView01);
        // After unBind() the view is returned without setting its icon or text.
        if(items != null){
            if (items.get(aIndex) instanceof MFolder) {
                imageView.setImageResource(IconsMap.getFolderIcon(items.get(aIndex).IconId()));
            }else{
                imageView.setImageResource(IconsMap.getCardIcon(items.get(aIndex).IconId()));
            }
            TextView textView = (TextView) res.findViewById(R.id.TextView01);
            textView.setText(items.get(aIndex).Name()); 
        }
        
        
        return res;
    }

    public void updateContent() {
        // Requires a loaded folder; it re-reads by the current folder's id.
        readFolder(mFolder.Id());
        notifyDataSetChanged();
    }

    public MItem getFolder() {
        return mFolder;
    }

    private void handleModelChanged(MItem aItem, boolean aDelete){
        // Events are ignored while no folder is loaded.
        if(    aItem != null
            && mFolder != null){
            // Only a deletion of the shown folder navigates back; any other event, even for an
            // unrelated item, re-reads the whole folder and refreshes the view.
            if(    aItem.Id() == mFolder.Id() && aDelete){
                assert (mFolder.ParentId() != -1);
                updateFolder(true);
            }else{
                readFolder(mFolder.Id());
                notifyDataSetChanged();
            }
        }
    }

    private void initLayoutParams() {
        DisplayMetrics dm = new DisplayMetrics();
        Display d = mWndManager.getDefaultDisplay();
        d.getMetrics(dm);
        
        int width = 100;
        // Width is 100 pixels; height is 130 on high-density screens and above, otherwise 100.
        int height = dm.densityDpi >= DisplayMetrics.DENSITY_HIGH
                ? 130 
                : 100;
        
        mLayoutParams = new AbsListView.LayoutParams(width, height);
    }

    private void readFolder(int aFolderId) {
        Model.Session session = null;

        try {
            session = Model.getInstance().SessionL(mInflater.getContext());
            mFolder = session.OpenItemL(aFolderId);
            assert (mFolder instanceof Folder);
            Folder folder = (Folder) mFolder;

            ItemCollection items = folder.GetSubfoldersL(session);
            ArrayList<MItem> array = mItems;

            // The list is refilled in place, so getView keeps working on the same ArrayList.
            array.clear();
            for(ItemCollection.TIterator iter = items.Iterator();!iter.IsDone();iter.Next()) {
                // The standard template folder is left out of the listing; subfolders are added
                // first, then cards, before sorting.
                if (iter.CurrentId() != ModelDef.KSyncUidStandardTemplateFolder) {
                    array.add(iter.CurrentItemL(session));
                }
            }

            items = folder.GetCardsL(session);
            for(ItemCollection.TIterator iter = items.Iterator();!iter.IsDone();iter.Next()) {
                array.add(iter.CurrentItemL(session));
            }

            // Ordinary items come before system ones; among ordinary items, folders come before
            // cards, each group by name ignoring case. For example, card "bank", folder "Work" and
            // a system item with id 100 sort as Work, bank, 100.
            Collections.sort(mItems, new Comparator<MItem>(){
                @Override
                public int compare(MItem object1, MItem object2) {
                    int res = 0;
                    // ids 98..103 are system items, ordered by id after all others
                    boolean system1 = object1.Id() >= ModelDef.KSyncUidAllFolder && object1.Id() <= ModelDef.KSyncUidStandardTemplateFolder;
                    boolean system2 = object2.Id() >= ModelDef.KSyncUidAllFolder && object2.Id() <= ModelDef.KSyncUidStandardTemplateFolder;
                    if(system1 && system2){
                        res = object1.Id() - object2.Id(); 
                    }else if(!system1 && !system2){
                        boolean isFolder1 = object1 instanceof MFolder;
                        boolean isFolder2 = object2 instanceof MFolder;
                        
                        if(isFolder2 && isFolder1){
                            res = object1.Name().compareToIgnoreCase(object2.Name());
                        }else if(!isFolder1 && !isFolder2){
                            res = object1.Name().compareToIgnoreCase(object2.Name());
                        }else{
                            res = isFolder1 ? -1 : 1; 
                        }
                    }else{
                        res = system1 ? 1 : -1;
                    }
                    return res;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the list is emptied and the folder forgotten, so the view shows nothing
            // and no title is set.
            mItems.clear();
            mFolder = null;
        } finally {
            if (session != null) {
                session.close();
            }
            // Runs after success or failure; it sets the title only when a folder was loaded.
            updateFolder(false);
        }
    }

    /**
     * With aDeleted true it sends the activity back one folder; with false it retitles the
     * activity from the current folder.
     */
    private void updateFolder(boolean aDeleted) {
        ExplorerActivity ea = mActivity.get();
        if(ea != null) {
            if(aDeleted) {
                ea.cmdBack();
            }else if(mFolder != null){
                ea.setTitle(getTitle(mFolder.Id()));
            }
        }
    }

    private String getTitle(int aFolderId) {
        String res = "";
        ExplorerActivity ea = mActivity.get();
        if(ea == null){
            // Empty title when the activity is gone.
            return res;
        }

        // The root gets the application name rather than a path.
        if(aFolderId==0){//root
            res = ea.getString(R.string.app_name);
            return res;
        }

        Model.Session s = null;

        try {
            s = Model.getInstance().SessionL(ea);
            ArrayList<String> folders = new ArrayList<String>();
            MItem folder;
            folder = s.OpenItemL(aFolderId);
            assert (folder instanceof MFolder);
            // Walks up from the folder, collecting names until a parent of 0 or -1 is reached, so
            // the root's own name is never included.
            do{
                folders.add(folder.Name());
                if(folder.ParentId() == 0 || folder.ParentId() == -1){
                    folder = null;
                }else{
                    folder = s.OpenItemL(folder.ParentId());
                }
            }while(folder != null);
            
            StringBuilder b = new StringBuilder();

            // Names were collected leaf first, so they are appended in reverse; for a folder
            // "Bank" inside "Finance" inside the root, the title is "/Finance/Bank".
            for(int i = folders.size() - 1; i >= 0; --i){
                b.append('/')
                .append(folders.get(i));
            }

            res = b.toString();

        } catch (IOException e) {
            // A failed read anywhere along the path falls back to the application name.
            res = ea.getString(R.string.app_name);
        } finally {
            if(s != null) {
                s.close();
            }
        }

        return res;
    }
}
