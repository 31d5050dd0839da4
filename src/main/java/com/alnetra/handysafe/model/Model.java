package com.alnetra.handysafe.model;

import android.content.Context;
import android.os.Environment;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.syncdb.CSdbDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The data model.  Features the database.  Its single responsibility
 * is to perform CRUD operations and notify observers about
 * these operations.
 * 
 * Database access goes through a {@link Session} retrieved by the
 * model's {@link #SessionL(Context) SessionL} method.
 */
public final class Model {
    /**
     * A flag indicating whether this is a trial version or not.
     */
    public static final boolean TRIAL = false;
    // SDB DEFINITIONS
    private static final String sPathToDatabase = "/sdcard/com.alnetra.handysafe/safe";
    // Model singleton instance
    private static Model gInstance = new Model();
    // Cache for path to copy of the database in internal storage
    private static String sPathToDatabaseCopy = null;

    /**
     * @return the model singleton
     */
    public static Model getInstance() {
        // Created eagerly when the class loads; every caller shares this one model and its open
        // database.
        return gInstance;
    }

    /** Record attribute bit marking a deleted record. */
    private static int ESdbRecordAttrDeleted = 0x0001;

    /**
     * Observer interface.  Observers are notified about created, deleted,
     * changed and moved items, password changes and database updates.
     */
    public static interface ModelObserver {
        /**
         * Reason for notification.  There's creation and synchronization.
         */
        static int ECreated = 0;
        /**
         * Reason codes passed to HandleDatabaseUpdatedL.
         */
        static int ESynchronized = 1;

        /**
         * An item has been created.
         *
         * @param item the newly created item
         */
        void HandleCreateItemL(MItem item);

        /**
         * An item has been deleted.
         *
         * @param item the deleted item
         */
        void HandleDeleteItemL(MItem item);

        /**
         * An item has been saved again.
         *
         * @param item the saved item
         */
        void HandleChangeItemL(MItem item);

        /**
         * An item has changed parent.
         * 
         * @param item the item
         * @param aOldParent the previous parent id
         */
        void HandleParentChangedL(MItem item, int aOldParent);

        /**
         * The password has been set.
         */
        void HandlePasswordSetL();

        /**
         * The database has been updated.  The reason parameter is one
         * of {@link #ECreated} or {@link #ESynchronized}.
         */
        void HandleDatabaseUpdatedL(int reason);
    }

    /**
     * An observer with empty handlers, to be overridden as needed.
     */
    public static class AbstractModelObserver implements ModelObserver {
        public void HandleChangeItemL(MItem item) {
        }

        public void HandleCreateItemL(MItem item) {
        }

        public void HandleDeleteItemL(MItem item) {
        }

        public void HandlePasswordSetL() {
        }

        public void HandleParentChangedL(MItem aItem, int aOldParent) {
        }

        public void HandleDatabaseUpdatedL(int reason) {
        }
    }

    /**
     * The factory class used to create items.
     */
    public static interface ItemFactory {
        /**
         * Creates a new object given the format.
         */
        MItem apply(int aFormat);
    }

    /**
     * A condition returns false to veto an operation. Conditions run in registration order, and
     * the first false stops the check.
     */
    public static interface ItemCondition {
        boolean apply(MItem item);
    }

    /**
     * The registered observers, weakly referenced.
     */
    private WeakHashMap<ModelObserver, Object> iObserverManager = new WeakHashMap<ModelObserver, Object>();

    private void SignalCreateItem(MItem item) {
        // Observers are held only weakly, so a registrant that keeps no strong reference can
        // disappear without unregistering. Handlers must not register or unregister during a
        // signal, or iteration throws ConcurrentModificationException.
        for (ModelObserver it : iObserverManager.keySet()) {
            if (it != null) {
                it.HandleCreateItemL(item);
            }
        }
    }

    private void SignalDeleteItem(MItem item) {
        for (ModelObserver it : iObserverManager.keySet()) {
            if (it != null) {
                it.HandleDeleteItemL(item);
            }
        }
    }

    private void SignalChangeItem(MItem item) {
        for (ModelObserver it : iObserverManager.keySet()) {
            if (it != null) {
                it.HandleChangeItemL(item);
            }
        }
    }

    private void SignalParentChanged(MItem item, int aOldParent) {
        for (ModelObserver it : iObserverManager.keySet()) {
            if (it != null) {
                it.HandleParentChangedL(item, aOldParent);
            }
        }
    }

    private void SignalPasswordSet() {
        for (ModelObserver it : iObserverManager.keySet()) {
            if (it != null) {
                it.HandlePasswordSetL();
            }
        }
    }

    private void SignalDatabaseUpdated(int reason) {
        for (ModelObserver it : iObserverManager.keySet()) {
            if (it != null) {
                it.HandleDatabaseUpdatedL(reason);
            }
        }
    }

    /**
     * Registers a created observer.
     *
     * @param observer the observer
     */
    public void RegisterObserverL(ModelObserver observer) {
        // The map serves as a weak set, and the value is ignored. Registering the same observer
        // twice keeps one entry.
        iObserverManager.put(observer, null);
    }

    /**
     * Unregisters a created observer.
     *
     * @param observer the observer
     */
    public void UnregisterObserver(ModelObserver observer) {
        // Unregistering an unknown observer does nothing.
        if (iObserverManager.containsKey(observer)) {
            iObserverManager.remove(observer);
        }
    }

    /**
     * A map of format to item factory.  There is one factory per format.
     */
    private HashMap<Integer, ItemFactory> iItemFactories;

    public void RegisterFactoryL(int aFormat, ItemFactory factory) {
        // A later factory for the same format replaces the earlier one.
        iItemFactories.put(aFormat, factory);
    }

    /**
     * The array of creation conditions.
     */
    private ArrayList<ItemCondition> iCreateConditions;

    public void RegisterCreateConditionL(ItemCondition cond) {
        iCreateConditions.add(cond);
    }

    /**
     * The array of removal conditions.
     */
    private ArrayList<ItemCondition> iRemoveConditions;

    public void RegisterRemoveConditionL(ItemCondition cond) {
        iRemoveConditions.add(cond);
    }

    /**
     * The array of move conditions.
     */
    private ArrayList<ItemCondition> iMoveConditions;

    public void RegisterMoveConditionL(ItemCondition cond) {
        iMoveConditions.add(cond);
    }

    /**
     * An empty condition list accepts every item.
     */
    private boolean ValidateCreateConditionL(MItem item) {
        for (ItemCondition cond : iCreateConditions) {
            if (!cond.apply(item)) {
                return false;
            }
        }
        return true;
    }

    private boolean ValidateRemoveConditionL(MItem item) {
        for (ItemCondition cond : iRemoveConditions) {
            if (!cond.apply(item)) {
                return false;
            }
        }
        return true;
    }

    private boolean ValidateMoveConditionL(MItem item) {
        for (ItemCondition cond : iMoveConditions) {
            if (!cond.apply(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the sdcard is mounted.
     */
    public static boolean isSdcardMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only card reports false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the path of the database on the SD card, without file
     * extension.  Also caches the path of a copy in the application's
     * internal storage.
     */
    public static String getDatabasePath(Context ctx) {
        // This caches the internal copy path on the first call. The returned path is always the
        // fixed SD card one, whatever the context.
        if (sPathToDatabaseCopy == null) {
            sPathToDatabaseCopy = ctx.getFilesDir().getAbsolutePath() + "/safe";
        }
        return sPathToDatabase;
    }

    /**
     * Tells if the database files (index and data) exist.  If the database
     * doesn't exist, it must be created.
     */
    public static boolean DatabaseExists(Context ctx) {
        // Both the index file and the data file must exist. The path has no extension, so ".ind"
        // and ".dat" are appended.
        String path = getDatabasePath(ctx) + ModelDef.KSyncDatabaseIndexExtension;
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }

        path = getDatabasePath(ctx) + ModelDef.KSyncDatabaseRecordExtension;
        f = new File(path);
        return f.exists();
    }

    /**
     * Creates the trash folder if it doesn't exist yet.
     */
    public static void EnsureTrashFolderL(Session aSession, Context ctx)
            throws IOException {
        if (!aSession.ItemExistsL(ModelDef.KSyncUidTrashFolder)) {
            // The item is created through the factory registered for folders, so that factory
            // must exist or NewItemL throws.
            MItem item = aSession.getModel().NewItemL(TRecordFormat.EFormatFolder);
            item.SetNameL(
                    ctx.getString(R.string.txt_deleted_items_folder_name));
            // SaveAsL uses the fixed id so that the lookup above finds the folder next time.
            item.SaveAsL(aSession, ModelDef.KSyncUidTrashFolder);
        }
    }

    /**
     * Creates the database, protected by the given password.
     * 
     * @param aPassword the password
     */
    public void CreateDatabaseL(Context ctx, String aPassword)
            throws IOException {
        // Precondition: no database is open. As an assert it is checked only when assertions are
        // enabled.
        assert iDatabase == null;
        // Stored before creation so that later sessions open with it. If creation throws, the new
        // password stays set.
        iPassword = aPassword;
        CSdbDatabase db = null;

        try {
            db = new CSdbDatabase();

            String databasePath = getDatabasePath(ctx);
            // Drops the last five characters, "/safe". For example,
            // "/sdcard/com.alnetra.handysafe/safe" becomes "/sdcard/com.alnetra.handysafe", and
            // mkdirs creates any missing parents.
            File dbFolder = new File(
                    databasePath.substring(0, databasePath.length() - 5));
            dbFolder.mkdirs();
            // The same id value is passed to open in OpenSyncDatabaseL, so the two must match.
            db.create(databasePath, ModelDef.KSyncDbCreator, "Handy Safe", ModelDef.KSyncDbVersion,
                    (short) 0x0100);
            db.setPassword(aPassword);

        } finally {
            // The new database is always released here and never kept as iDatabase. Sessions
            // reopen it by path.
            if (db != null) {
                db.release();
            }
        }

        // Observers are told only after creation succeeded, because an exception skips this.
        SignalDatabaseUpdated(ModelObserver.ECreated);
    }

    /**
     * Sets the password.  This validates it by opening a session.
     *
     * @param aPassword the password
     * @exception IOException
     */
    public void SetPasswordL(String aPassword, Context ctx) throws IOException {
        // Replaced before verification. If the session below throws "Access Denied", the rejected
        // password stays set and observers are not notified.
        iPassword = aPassword;
        // Verify password setting by opening a session and closing it immediately
        Session s = null;
        try {
            // Opening checks the password only when no other session holds the database open, so
            // a database already open is checked here.
            s = new Session(ctx);
            if (!s.CheckPassword()) {
                throw new IOException("Access Denied");
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }

        SignalPasswordSet();
    }

    /*
     * Access-related methods
     */

    /**
     * Creates a new item using the factory registered for the format.
     * 
     * @param aFormat the format of the desired item
     */
    public MItem NewItemL(int aFormat) {
        // A format without a registered factory throws UnsupportedOperationException.
        ItemFactory factory = iItemFactories.get(aFormat);
        if (factory == null) {
            // Format not supported
            throw new UnsupportedOperationException("format not supported");
        }
        return factory.apply(aFormat);
    }

    public MFolder CreateFolderL(String aName) {
        MItem item = NewItemL(TRecordFormat.EFormatFolder);

        item.SetNameL(aName);
        // The folder is placed under parent 0 but not saved; the caller must save it. The cast
        // throws if the folder factory returns a non-folder.
        item.SetParentId(0);
        return (MFolder) item;
    }

    /**
     * An entry of an item kept in memory instead of the database.
     */
    public final static class VirtualEntry {
        private static final byte[] emptyArray = new byte[0];
        /** The parent uid. */
        public int iParentId;
        /** The format uid. */
        public int iFormat;
        /** The saved record. */
        byte[] iRecord;

        /**
         * Returns the record, or an empty buffer if there is none.
         */
        public byte[] Buffer() {
            // A missing record reads as a zero-length buffer rather than null.
            return iRecord == null ? emptyArray : iRecord;
        }
    }

    // Items kept in memory, by id.
    private HashMap<Integer, VirtualEntry> iVirtualItems = new HashMap<Integer, VirtualEntry>();

    private VirtualEntry LookupVirtualItem(int aId) {
        return iVirtualItems.get(aId);
    }

    public boolean VirtualItemExistsL(int aId) {
        return LookupVirtualItem(aId) != null;
    }

    /**
     * Saves a non-database item.  Its parent must be a virtual item too.
     */
    public void SaveVirtualItemL(MItem aItem) {
        // Check the virtual format bit
        assert (aItem.Format() & TRecordFormat.EFlagVirtual) != 0;

        // Also validate the parent id
        int parentId = aItem.ParentId();
        // A parent of -1 means no parent. Any other parent must be a virtual item, which is
        // stricter than SaveItemL.
        if (parentId != -1 && !VirtualItemExistsL(parentId)) {
            throw new IllegalArgumentException("Illegal parent id");
        }
        DoSaveVirtualItemL(aItem);
    }

    private void DoSaveVirtualItemL(MItem aItem) {
        int parentId = aItem.ParentId();

        // Assemble
        byte[] buffer = aItem.SaveToBufferL();

        // Save
        VirtualEntry entry = LookupVirtualItem(aItem.Id());
        if (entry == null) {
            // Check that the object can be added
            if (!ValidateCreateConditionL(aItem)) {
                throw new IllegalArgumentException("Can't create new item");
            }

            // Create a new entry
            VirtualEntry newEntry = new VirtualEntry();
            newEntry.iParentId = parentId;
            newEntry.iFormat = aItem.Format();
            newEntry.iRecord = buffer;
            iVirtualItems.put(aItem.Id(), newEntry);
            // The entry is stored before signalling so that handlers can look it up.
            SignalCreateItem(aItem);

        } else {
            boolean changedParent = false;
            int oldParentId = entry.iParentId;
            // Move conditions apply only when the parent actually differs. A veto throws before
            // the entry changes.
            if (entry.iParentId != parentId) {
                // Check that the object can be moved
                if (!ValidateMoveConditionL(aItem)) {
                    throw new IllegalArgumentException("Can't move item");
                }
                entry.iParentId = parentId;
                changedParent = true;
            }
            entry.iFormat = aItem.Format();
            entry.iRecord = buffer;
            // The parent-change signal always precedes the change signal.
            if (changedParent) {
                SignalParentChanged(aItem, oldParentId);
            }
            SignalChangeItem(aItem);
        }
    }

    /**
     * Saves a database item.
     * 
     * @param item the item to save
     */
    private void DoSaveDatabaseItemL(MItem item)
            throws IOException {
        int parentId = item.ParentId();

        // Assemble
        byte[] buffer = item.SaveToBufferL();

        // An id of -1, or an id with no live record (missing or flagged deleted), is created
        // rather than updated.
        if (item.Id() == -1 || !LookupDatabaseItem(item.Id())) {
            // Check that the object can be created
            if (!ValidateCreateConditionL(item)) {
                throw new IllegalArgumentException("Can't create");
            }

            // Create
            int position = item.Id();
            if (position == -1) {
                // Without an id, 0 is passed as position. The item keeps whatever id newRecord
                // returns.
                position = 0;
            }
            position = iDatabase.newRecord(parentId, buffer, position,
                    (short) item.Format());
            item.SetId(position);

            // Notify
            SignalCreateItem(item);

        } else {
            boolean changedParent = false;
            // Find the parent id and compare
            int oldParentId = LookupDatabaseItemParentL(item.Id());
            if (oldParentId != parentId) {
                // Check that the object can be moved
                if (!ValidateMoveConditionL(item)) {
                    throw new IllegalArgumentException("Can't move");
                }
                // The record moves before its content is saved. If saveRecord then throws, the
                // record sits under the new parent with its old content.
                iDatabase.moveRecord(item.Id(), parentId);
                changedParent = true;
            }
            iDatabase.saveRecord(item.Id(), buffer);
            // The format is stored as the record attribute, truncated to 16 bits, and
            // LookupItemFormat reads it back from there.
            iDatabase.setRecordAttr(item.Id(), (short) item.Format());

            // Notify	
            if (changedParent) {
                SignalParentChanged(item, oldParentId);
            }
            SignalChangeItem(item);
        }
    }

    /**
     * Tells if a card or template can be created; currently always true.
     */
    public boolean canCreateCardOrTemplate(Context ctx) {
        return true;
    }

    /**
     * Finds all database children of the specified folder that have the given format.
     * 
     * @param aParent the parent id (normally a folder id)
     * @param aFormat the desirable format
     * @param aMask the mask to apply to the returned formats (all one's means
     * match exact)
     */
    private void DoGetDatabaseChildrenL(ItemCollection aOut, int aParent,
                                        int aFormat,
                                        int aMask)
            throws IOException {
        // First pass with a null buffer only counts matches, and the second pass fills a buffer of
        // that size. The cast to short turns a mask of 0xFFFF into -1, all bits set.
        int count = iDatabase.recordUids(aParent, null, (short) aFormat,
                (short) aMask, 0);

        // With no matches nothing is appended and the second query is skipped.
        if (count != 0) {
            int[] buffer = new int[count];
            iDatabase.recordUids(aParent, buffer, (short) aFormat,
                    (short) aMask, 0);

            // Finally, append buffer
            aOut.AppendL(buffer);
        }
    }

    /**
     * Retrieves all virtual children of the specified folder that have the specified
     * format.
     */
    private void DoGetVirtualChildrenL(ItemCollection aOut, int aParent,
                                       int aFormat,
                                       int aMask) {
        for (Map.Entry<Integer, VirtualEntry> item : iVirtualItems.entrySet()) {
            // Virtual items are never returned for parent 1. The format is masked but aFormat is
            // not, so bits of aFormat outside the mask never match. For example, format 0x101 with
            // mask 0x0FF matches aFormat 0x001.
            if (aParent != 1 && item.getValue().iParentId == aParent
                    && (item.getValue().iFormat & aMask) == aFormat) {
                // HashMap order is unspecified, so virtual children come in no fixed order.
                aOut.AppendL(item.getKey());
            }
        }
    }

    /**
     * Removes a virtual item from the container.
     * This will not remove any references of the item.  They must be
     * removed first.  Throws if the item is not found.
     * 
     * @param aItem the item to remove
     */
    private void DoRemoveVirtualItemL(MItem aItem) {
        // Only the entry is removed. Children and references must already be gone.
        if (!iVirtualItems.containsKey(aItem.Id())) {
            throw new IllegalArgumentException("Not found");
        }
        iVirtualItems.remove(aItem.Id());
    }

    public static String getMarketFullSearchPath() {
        return "market://search?q=pname:com.alnetra.handysafe";
    }

    /**
     * Returns the application's folder on the memory card.
     */
    public static String getPathToMemoryCardFolder() {
        return "/sdcard/com.alnetra.handysafe";
    }

    /* * * * * * * * * * * * * * * * *
     * Initialisation
     * * * * * * * * * * * * * * * * */

    /**
     * Creates the model.
     */
    private Model() {
        this.iObserverManager = new WeakHashMap<ModelObserver, Object>();
        this.iItemFactories = new HashMap<Integer, ItemFactory>();
        this.iCreateConditions = new ArrayList<ItemCondition>();
        this.iRemoveConditions = new ArrayList<ItemCondition>();
        this.iMoveConditions = new ArrayList<ItemCondition>();
        this.iPassword = "";
        this.iVirtualItems = new HashMap<Integer, VirtualEntry>();
    }

    /**
     * Each session takes a reference on the shared database and must be closed exactly once.
     */
    public Session SessionL(Context ctx) throws IOException {
        return new Session(ctx);
    }

    /**
     * Reference-counted set and reset database.
     */
    private void ReferenceDatabaseL(String aPath) throws IOException {
        // The path is used only by the first reference; later sessions share the database already
        // open.
        if (iDatabaseRefCount == 0) {
            iDatabase = OpenSyncDatabaseL(aPath);
        }
        iDatabaseRefCount++;
    }

    /**
     * Reference-counted set and reset database.
     */
    private void DereferenceDatabase() {
        // The database is released when the last session closes; the count drives release.
        --iDatabaseRefCount;
        if (iDatabaseRefCount == 0) {
            iDatabase.release();
            iDatabase = null;
        }
    }

    /**
     * Basic file copy.
     * No error handling so make sure you access the files in try
     *
     * @param source source file string path
     * @param destination destination file string path
     */
    private static void copyFile(String source, String destination) throws IOException {
        File sourceFile = new File(source);
        File destinationFile = new File(destination);        
        
        if (!destinationFile.exists()) {
        	// create dir first
        	int lastSlash = destination.lastIndexOf('/');
        	if (lastSlash < 0) {
        		lastSlash = destination.length();
        	}
        	File destDir = new File(destination.substring(0, lastSlash));
        	// mkdir creates only the last directory, so its parents must already exist.
        	destDir.mkdir();
        	
        	// then file
        	destinationFile.createNewFile();
        }
        
        FileChannel source_c = null;
        FileChannel destination_c = null;
        
        source_c = new FileInputStream(sourceFile).getChannel();
        destination_c = new FileOutputStream(destinationFile).getChannel();
        
        //The try/finally ensures file channels will be closed in case of exception.
        try {
            long size = source_c.size();
            source_c.transferTo(0, size, destination_c);
        } finally {

            if (source_c != null) {
                source_c.close();
            }
            if (destination_c != null) {
                destination_c.close();
            }
        }
        // Set after both channels are closed, so the writes cannot alter the time afterwards.
        destinationFile.setLastModified(sourceFile.lastModified());
    }

    /**
     * Opens the database and makes sure the current password is accepted,
     * so that later data operations don't fail.
     */
    private CSdbDatabase OpenSyncDatabaseL(String aPath) throws IOException {
        CSdbDatabase db = new CSdbDatabase();
        db.open(aPath, ModelDef.KSyncDbCreator);
        // CheckPassword returns 0 if the password is wrong
        if (db.checkPassword(iPassword) == 0) {
            db.release();
            throw new IOException("Access Denied");
        }

        return db;
    }

    /* * * * * * * * * * * * * * * * *
     * Session class
     * * * * * * * * * * * * * * * * */

    /**
     * A session with the model.  The model must have an existing
     * database to open a session.  Errors such as access denied are thrown.
     */
    public final class Session {
        /**
         * Creates a session.
         */
        private Session(Context ctx)
                throws IOException {
            // If opening throws, no reference is taken and there is nothing to close.
            ReferenceDatabaseL(Model.getDatabasePath(ctx));
        }

        /**
         * Closes the session.  The database is released if
         * there is no other session.
         */
        public void close() {
            DereferenceDatabase();
        }

        public Model getModel() {
            return Model.this;
        }

        /**
         * Changes the database password.  This method is general and the
         * user is in charge of making the password secure enough.
         *
         * @param password the new password
         */
        public void ChangePasswordL(String password)
                throws IOException {
            // The old password comes from the model. The in-memory copy changes only after the
            // database accepted the change.
            iDatabase.changePassword(iPassword, password);
            iPassword = password;
        }

        /**
         Returns false if the test password is wrong.
         */
        public boolean CheckPassword(String aPassword) {
            return iDatabase.checkPassword(aPassword) != 0;
        }

        public boolean CheckPassword() {
            // Tests the password the model currently holds.
            return this.CheckPassword(iPassword);
        }

        /**
         * Opens a known item and loads its data.
         * 
         * @param aId the item identifier
         */
        public MItem OpenItemL(int aId)
                throws IOException {
            assert aId != -1;
            // The format selects both the factory and the storage, virtual or database.
            int format = LookupItemFormat(aId);
            MItem item = NewItemL(format);
            item.SetParentId(ItemParentL(aId));

            if ((format & TRecordFormat.EFlagVirtual) != 0) {
                VirtualEntry entry = LookupVirtualItem(aId);
                if (entry == null) {
                    throw new IllegalArgumentException("virtual entry not found");
                }
                item.LoadFromBufferL(entry.Buffer());
            } else {
                item.LoadFromBufferL(DoReadDatabaseRecordL(aId));
            }
            // Set after loading, so the requested id wins over anything the buffer holds.
            item.SetId(aId);
            return item;
        }

        /**
         * Looks for a known item.
         * 
         * @param aId the item identifier
         * @return true if a matching item was found
         */
        public boolean ItemExistsL(int aId)
                throws IOException {
            boolean result = false;
            // -1 never exists. Virtual items are checked first, and for database items read errors
            // or the deleted flag count as absent.
            if (aId != -1) {
                VirtualEntry entry = LookupVirtualItem(aId);
                if (entry != null) {
                    result = true;
                } else {
                    return LookupDatabaseItem(aId);
                }
            }
            return result;
        }

        /**
         * Returns the parent id of an item.
         *
         * @param aId the item's id
         */
        public int ItemParentL(int aId) throws IOException {
            // Returns -1 for id -1.
            int result = -1;
            if (aId != -1) {
                VirtualEntry entry = LookupVirtualItem(aId);
                if (entry != null)
                    result = entry.iParentId;
                else
                    result = LookupDatabaseItemParentL(aId);
            }
            return result;
        }

        /**
         * Returns the format of an item.
         *
         * @param aId the id of the relevant item
         */
        public int ItemFormatL(int aId)
                throws IOException {
            if (aId == -1) {
                throw new IllegalArgumentException("illegal id");
            }
            VirtualEntry entry = LookupVirtualItem(aId);
            return entry != null ? entry.iFormat
                    : (int) iDatabase.recordAttr(aId);
        }

        /**
         * Retrieves the children of a folder which have the matching format.
         *
         * @param aParent the id of the parent node
         * @param aFormat the desired format
         * @param aMask the mask to apply to the returned formats
         */
        public void GetChildrenL(ItemCollection aOut, int aParent, int aFormat,
                                 int aMask)
                throws IOException {
            // Virtual children come before database children. Results are appended to aOut, which
            // is not cleared.
            DoGetVirtualChildrenL(aOut, aParent, aFormat, aMask);
            DoGetDatabaseChildrenL(aOut, aParent, aFormat, aMask);
        }

        /**
         * Retrieves the children of a folder which have the matching format.
         * 
         * @param aParent the id of the parent node
         * @param aFormat the desired format
         * @param aMask the mask to apply to the returned formats
         * @return the set of children of the specified parent
         */
        public ItemCollection GetChildrenL(int aParent, int aFormat, int aMask)
                throws IOException {
            ItemCollection result = new ItemCollection();
            GetChildrenL(result, aParent, aFormat, aMask);
            return result;
        }

        /**
         * Retrieves all children of the specified parent with exactly the
         * given format (mask 0xFFFF).
         * 
         * @param aParent the id of the parent node
         * @param aFormat the desired format
         * @return the set of children of the specified format
         */
        public ItemCollection GetChildrenL(int aParent, int aFormat)
                throws IOException {
            // Mask 0xFFFF compares all 16 format bits, so only the exact format matches.
            return GetChildrenL(aParent, aFormat, 0xFFFF);
        }

        /**
         * Saves an item.  Fails if the parent doesn't exist; creates the
         * item if its id doesn't exist yet.
         *
         * @param aItem the item
         */
        public void SaveItemL(MItem aItem) throws IOException {
            // check first the parent uid, then create the object
            int parentId = aItem.ParentId();
            // A parent of -1 means top level; otherwise the parent may be virtual or in the
            // database.
            if (parentId != -1
                    && !ItemExistsL(parentId)) {
                throw new IOException("Illegal item");
            } else if ((aItem.Format() & TRecordFormat.EFlagVirtual) != 0) {
                DoSaveVirtualItemL(aItem);
            } else {
                DoSaveDatabaseItemL(aItem);
            }
        }

        /**
         * Removes an item.  It will first remove all children, then remove
         * the item.
         *
         * @param aItem the item to remove
         */
        public void RemoveItemL(MItem aItem) throws IOException {
            // Every item in the tree must pass the remove conditions. A veto deep in the tree
            // throws after earlier siblings are already removed, so removal is not all-or-nothing.
            if (aItem.Id() == -1) {
                throw new IllegalArgumentException("Illegal item");
            }
            // Check that the object can be removed
            if (!ValidateRemoveConditionL(aItem)) {
                throw new IllegalArgumentException("Can't remove");
            }

            // Remove the children recursively
            ItemCollection items = aItem.GetChildrenL(this);
            // Children are collected before any deletion, and each child is opened again from its
            // id.
            for (ItemCollection.TIterator it = items.Iterator();
                 !it.IsDone(); it.Next()) {
                MItem child = it.CurrentItemL(this);
                RemoveItemL(child);
            }

            // Then remove the item
            if ((aItem.Format() & TRecordFormat.EFlagVirtual) != 0) {
                DoRemoveVirtualItemL(aItem);
            } else {
                iDatabase.deleteRecord(aItem.Id(), 0);
            }

            // now notify the observers
            SignalDeleteItem(aItem);
        }
    }

    /* * * * * * * * * * * * * * * * *
     * Data access methods
     * * * * * * * * * * * * * * * * */

    private int LookupItemFormat(int aId)
            throws IOException {
        if (aId == -1) {
            // Id -1 throws IOException here, unlike ItemFormatL, which throws
            // IllegalArgumentException.
            throw new IOException("IIlegal format");
        }
        VirtualEntry entry = LookupVirtualItem(aId);
        return entry != null ? entry.iFormat
                : (int) iDatabase.recordAttr(aId);
    }

    private int LookupDatabaseItemParentL(int aId) throws IOException {
        return iDatabase.recordParent(aId);
    }

    private boolean LookupDatabaseItem(int aId) {
        boolean result;
        short attribute;

        try {
            // Any IOException reading the attribute is reported as a missing item.
            attribute = iDatabase.recordAttrEx(aId);
        } catch (IOException e) {
            return false;
        }

        // A record whose deleted bit is set counts as absent.
        result = (Model.ESdbRecordAttrDeleted & attribute) == 0;

        return result;
    }

    /**
     * Reads the record of an existing, non-deleted database item.
     */
    private byte[] DoReadDatabaseRecordL(int aId) throws IOException {
        // Deleted records are treated as not found.
        if (!LookupDatabaseItem(aId)) {
            throw new IOException("Not found: " + aId);
        }
        return iDatabase.readRecord(aId);
    }

    /* * * * * * * * * * * * * * * * *
     * Member data
     * * * * * * * * * * * * * * * * */
    /** The database, open while sessions exist. */
    private CSdbDatabase iDatabase;
    /** The reference count of open sessions. */
    private int iDatabaseRefCount;
    /**
     * The password the user entered.
     */
    private String iPassword;
}
