/*
 * Shows one card as a two-line list of label and value, one row per non-empty field, and lets the
 * user edit a field, edit the whole card or move it to the trash. update() reopens the card
 * through a model session and rebuilds both the list and mOrder. It runs on creation and again on
 * each item event the model reports through the registered observer. mOrder is shared by the click
 * and context-menu handlers to turn a list position back into a field index. Edit and delete are
 * enabled only while the SD card is mounted.
 */
package com.alnetra.handysafe.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MCard;
import com.alnetra.handysafe.model.MGraphicalCard;
import com.alnetra.handysafe.model.MItem;
import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.model.ModelDef;
import com.alnetra.handysafe.ui.dialogutils.OkCancelDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DetailsActivity extends ListActivity {
	
    private static final int DELETE_DIALOG = 0;
    static final String CARD_ID = "com.alnetra.handysafe.detailsactivity.cardid";

    /**
     * The card being shown, reassigned by each update(); null if the last open failed.
     */
    private MGraphicalCard mCard;
    
    /**
     * mOrder.get(position) is the card field index shown at that list position. It is needed
     * because empty fields are skipped, so list positions and field indexes differ.
     */
    private ArrayList<Integer> mOrder;

    private static final String LABEL = "label";
    private static final String VALUE = "value";

    public  boolean onContextItemSelected(MenuItem item) {
    	boolean res = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The helper receives the field index, not the list position; when it does not handle the
        // item, the framework's default handling runs instead.
        res = CardFieldContextMenuUtils.onContextItemSelected(item, mOrder.get(info.position), this, (MItem) mCard);
    	if(!res){
            return super.onContextItemSelected(item);
    	}else{
    		return true;
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// Builds the menu for the field under the long-pressed row, again mapping the row position
    	// through mOrder.
    	CardFieldContextMenuUtils.onCreateContextMenu(menu, v, menuInfo, mOrder.get(info.position), this, (MItem) mCard);
    }
    

    private final OkCancelDialog.OnOkCancelDialogResult mDeleteObserver = new OkCancelDialog.OnOkCancelDialogResult() {
        @Override
        public void onOkCancelDialogResult(boolean result, boolean isUserAction) {
            // Only a positive result that came from a user action deletes; any other combination
            // leaves the card alone.
            if (isUserAction && result) {
                cmdDelete();
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id){
            case DELETE_DIALOG:
                // Android creates a managed dialog once per id, and later
                // showDialog(DELETE_DIALOG) calls reuse this instance with the same observer.
                dialog = OkCancelDialog.create(this, 
                        R.string.txt_attention_title, R.string.txt_delete_query, 
                        mDeleteObserver);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Deletion moves the card into the trash folder rather than removing it. The trash folder is
     * created if needed before the parent is changed, the card is saved, and the trash manager is
     * told the card's id and previous parent. The activity closes in the finally block whether or
     * not saving succeeded; an IOException is only printed.
     */
    protected void cmdDelete() {
        Model.Session session = null;
        
        try {
            session = Model.getInstance().SessionL(this);
            MItem item = (MItem) mCard;
            // Read before SetParentId overwrites it, so the trash manager can be given the folder
            // the card came from.
            int oldParent = item.ParentId();
            Model.EnsureTrashFolderL(session, this);
            // move the card into the trash folder
            item.SetParentId(ModelDef.KSyncUidTrashFolder);
            item.SaveL(session);
            App.getInstance(this).getTrashManager().putItem(item.Id(), oldParent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (session != null) {
                session.close();
            }
            finish();
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        BaseCommandsActivity.add(menu, Commands.CMD_EDIT, R.string.txt_edit_command).setIcon(android.R.drawable.ic_menu_edit);
        BaseCommandsActivity.add(menu, Commands.CMD_DELETE, R.string.txt_delete_command).setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When storage is not mounted the items are disabled rather than hidden; the command ids
        // double as group ids here.
        boolean canWrite = Model.isSdcardMounted();
        menu.setGroupEnabled(Commands.CMD_EDIT, canWrite);
        menu.setGroupEnabled(Commands.CMD_DELETE, canWrite);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch(item.getItemId()) {
        case Commands.CMD_EDIT:
            Intent intent = new Intent(this, EditCardActivity.class);
            // EditCardActivity reads the card id under its own extra key, not CARD_ID; a missing
            // id arrives as -1 from getCardId().
            intent.putExtra("com.alnetra.editcardactivity.card_id", getCardId());
            startActivity(intent);
            break;
        case Commands.CMD_DELETE:
            this.showDialog(DELETE_DIALOG);
            break;
        default:
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener
        = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // A tap edits the field at that row, mapped from list position to field index
                    // through mOrder.
                    CardFieldContextMenuUtils.editItem(mOrder.get(position), getCardId(), DetailsActivity.this);}
        };

    /**
     * Changes, creations, deletions and moves reported by the model all rebuild the view, even for
     * items other than this card; database updates and password changes are ignored.
     */
    private final Model.ModelObserver mModelObserver = new Model.ModelObserver() {

        @Override
        public void HandleChangeItemL(MItem aItem) {
            update();
        }

        @Override
        public void HandleCreateItemL(MItem aItem) {
            update();
        }

        @Override
        public void HandleDatabaseUpdatedL(int aReason) {
        }

        @Override
        public void HandleDeleteItemL(MItem aItem) {
            update();
        }

        @Override
        public void HandleParentChangedL(MItem aItem, int aOldParent) {
            update();
        }

        @Override
        public void HandlePasswordSetL() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must exist before update(), which clears and refills it.
        mOrder = new ArrayList<Integer>();
        
        update();
        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(mOnItemClickListener);
        // Registered for the activity's whole life; onDestroy unregisters it.
        Model.getInstance().RegisterObserverL(mModelObserver);
    }

    private void update() {
        // Cleared first so the indexes added below line up with the rows of the adapter built from
        // the same pass.
        mOrder.clear();
        mCard = openCard(getCardId());

        // When the card cannot be opened, the existing adapter and title are left unchanged.
        if (mCard != null){
            ArrayList<HashMap<String, String>> lst = populate((MCard) mCard);
            SimpleAdapter items = new SimpleAdapter(
                    this,
                    lst,
                    android.R.layout.simple_list_item_2,
                    new String[]{LABEL, VALUE},
                    new int[]{android.R.id.text1, android.R.id.text2});
            setListAdapter(items);
            setTitle(((MItem) mCard).Name());
        }
    }

    private ArrayList<HashMap<String, String>> populate(MCard aCard) {
        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();

        // The bound includes FieldCount() + 1, so FieldCount() + 2 indexes are tried; with
        // FieldCount() of 3, indexes 0 to 4. The helper methods resolve each index to a prompt and
        // a value.
        for(int i = 0; i <= aCard.FieldCount() + 1; i++) {
            appendField(res, aCard, i);
       }
       return res;
    }

    private void appendField(ArrayList<HashMap<String, String>> aRes,
            MCard aCard, int aField) {
        HashMap<String, String> entry = new HashMap<String, String>();
        entry.put(LABEL, CardFieldContextMenuUtils.getPromptByIndex(aField, aCard, this));
        entry.put(VALUE, CardFieldContextMenuUtils.getValueByIndex(aField, aCard));
        
        // Empty values are dropped, and a field index enters mOrder only together with its row,
        // keeping the two lists in step. For example, if field 1 is empty among fields 0, 1 and 2,
        // rows 0 and 1 map to fields 0 and 2.
        if(CardFieldContextMenuUtils.getValueByIndex(aField, aCard).length() > 0){
        	aRes.add(entry);	
        	mOrder.add(aField);
        }
    }

    private MGraphicalCard openCard(int aCardId) {
        Model.Session session = null;
        MCard res = null;
        try {
            session = Model.getInstance().SessionL(this);
            res = (MCard) session.OpenItemL(aCardId);
            // A card stored in another form is converted to a graphical card and saved back under
            // the same id, so later opens find the graphical form directly.
            if (!(res instanceof MGraphicalCard)) {
                int id = ((MItem) res).Id();
                res = (MCard) ModelUtils.ConvertToGraphicalCardL(session, res);
                ((MItem) res).SaveAsL(session, id);
            }
        } catch (IOException e) {
            // Any IOException, including one during conversion or saving, makes the result null.
            res = null;
            e.printStackTrace();
        } finally {
            if (session != null) {
                session.close();
            }
        }
        
        return (MGraphicalCard) res;
    }

    private int getCardId(){
        // -1 when the starting intent carries no card id.
        return getIntent().getIntExtra(CARD_ID, -1);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Model.getInstance().UnregisterObserver(mModelObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decrements the app-wide activity counter each time the activity leaves the foreground.
        App.getInstance(this).getActivityCounter().decrement();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.doResume(this);
    }
}
