/*
 * Browses the folder tree, showing the current folder either as an icon grid or as a list, chosen
 * by the "appearence" preference. Each layout is a PolicyBase that inflates its own content view
 * and installs a fresh adapter for the current folder. getAdapter() and getAdapterView() go
 * through the current policy, so the inherited ItemActivity code works with either layout.
 * Switching layouts, closing, or leaving the top folder unbinds the current adapter so it stops
 * observing the model.
 */
package com.alnetra.handysafe.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnetra.handysafe.R;

public class ExplorerActivity extends ItemActivity {

    private final SharedPreferences.OnSharedPreferenceChangeListener mSpListener
        = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                        String key) {
                    // The key is spelled as stored in preferences; a change rebuilds the whole
                    // view immediately.
                    if(key.equals("appearence")){
                        updatePolicy(sharedPreferences.getString("appearence", "grid"));
                    }
                }};

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("com.alnetra.handysafe_preferences", 0);
        // Registered here and unregistered in onDestroy, so a change made while this activity
        // exists takes effect at once.
        sp.registerOnSharedPreferenceChangeListener(mSpListener);
        // Any stored value other than "grid" selects the list layout; with no value stored, the
        // grid is used.
        updatePolicy(sp.getString("appearence", "grid"));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        SharedPreferences sp = getSharedPreferences("com.alnetra.handysafe_preferences", 0);
        sp.unregisterOnSharedPreferenceChangeListener(mSpListener);
        ((ExplorerAdapter)getAdapter()).unBind();
    }

    /**
     * Each policy's getAdapter() reads the adapter back from its view, so it returns a usable
     * adapter only after populate() has run.
     */
    private static interface PolicyBase {
        void populate();
        ListAdapter getAdapter();
        AdapterView<?> getAdapterView();
    }

    private class GridPolicy implements PolicyBase{

        @Override
        public ListAdapter getAdapter() {
            GridView gridview = (GridView)findViewById(R.id.gridview);
            return gridview.getAdapter();
        }

        @Override
        public AdapterView<?> getAdapterView() {
            return (GridView)findViewById(R.id.gridview);
        }

        @Override
        public void populate() {
            // setContentView replaces the whole layout, dropping any view the other policy built.
            setContentView(R.layout.main);
            GridView gridview = (GridView) findViewById(R.id.gridview);

            int folderId = getCurrentFolderId();


            // The new adapter reads the current folder and registers itself with the model;
            // updatePolicy unbinds it before it is replaced.
            gridview.setAdapter(new ExplorerAdapter(folderId, ExplorerActivity.this));

            gridview.setOnItemClickListener(mOnClickListener);
            registerForContextMenu(gridview);
        }

    }

    private class ListPolicy implements PolicyBase{

        @Override
        public ListAdapter getAdapter() {
            ListView lv = (ListView) findViewById(R.id.listView);
            return lv.getAdapter();
        }

        @Override
        public AdapterView<?> getAdapterView() {
            return (ListView)findViewById(R.id.listView);
        }

        @Override
        public void populate() {
            setContentView(R.layout.search);
            ListView listview = (ListView) findViewById(R.id.listView);

            int folderId = getCurrentFolderId();

            // The list layout uses the row-styled adapter subclass over the same folder.
            listview.setAdapter(new ExplorerListAdapter(folderId, ExplorerActivity.this));

            listview.setOnItemClickListener(mOnClickListener);
            registerForContextMenu(listview);
        }
    }

    /**
     * Null until the first updatePolicy call in onCreate.
     */
    PolicyBase mPolicy;

    @Override
    protected AdapterView<?> getAdapterView() {
        return mPolicy.getAdapterView();
    }

    @Override
    protected ListAdapter getAdapter() {
        return mPolicy.getAdapter();
    }

    @Override
    public void onBackPressed() {
        // Back moves up one folder instead of closing immediately.
        cmdBack();
    }

    /**
     * Goes up one folder. At a folder whose parent is -1, or one that could not be read, it
     * detaches the adapter from the model and closes the activity. ExplorerAdapter also calls this
     * when the shown folder is deleted.
     */
    void cmdBack(){
        ExplorerAdapter adapter = (ExplorerAdapter)getAdapter();
        int oldParentId = adapter.getFolder() == null ? -1 : adapter.getFolder().ParentId();
        if(oldParentId == -1){
            ((ExplorerAdapter)getAdapter()).unBind();
            finish();
        }else{
        	openFolder(oldParentId);
        }
    }

    private void updatePolicy(String aSett){
        // The adapter being replaced stops observing the model.
        if(mPolicy != null){
            ((ExplorerAdapter)getAdapter()).unBind();
        }
        if(aSett.equals("grid")){
            mPolicy = new GridPolicy();
        }else {
            mPolicy = new ListPolicy();
        }
        mPolicy.populate();
    }
}
