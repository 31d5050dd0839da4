/*
 * Integer identifiers for menu and context-menu commands, compared against MenuItem.getItemId() in
 * the activities' menu handlers. DetailsActivity also passes CMD_EDIT and CMD_DELETE to
 * setGroupEnabled, so those values serve as group ids there as well. The values fall in three
 * bands: 1 to 23 for general commands, 31 to 34 for acting on a field's content, and 101 to 103
 * for choosing what kind of item to create.
 */
package com.alnetra.handysafe.ui;

public class Commands {
    public static final int CMD_NEW = 1;
    public static final int CMD_UNDO = 2;
    public static final int CMD_OPEN = 3;
    public static final int CMD_EDIT = 4;
    public static final int CMD_FIND_AGAIN = 5;
    public static final int CMD_LOCATE = 6;
    public static final int CMD_RENAME = 7;
    public static final int CMD_DELETE = 8;
    public static final int CMD_CLEAR = 9;
    public static final int CMD_RESTORE = 10;
    public static final int CMD_RESTORE_ALL = 11;
    public static final int CMD_MOVE_TO_FOLDER = 12;
    public static final int CMD_SELECT_BACKGROUND = 13;
    public static final int CMD_CHANGE_PASSWORD = 14;
    public static final int CMD_FIND = 15;
    public static final int CMD_SETTINGS = 16;
    public static final int CMD_LOGIN = 17;
    public static final int CMD_NEW_DATABASE = 18;
    public static final int CMD_ABOUT = 19;
    public static final int CMD_REGISTER = 20;
    public static final int CMD_SAVE_AS_TEMPLATE = 21;
    public static final int CMD_SAVE = 22;
    public static final int CMD_DISCARD = 23;
    
    public static final int CMD_CALL = 31;
    public static final int CMD_CREATE_SMS = 32;
    public static final int CMD_OPEN_URL = 33;
    public static final int CMD_COPY_TEXT = 34;


    public static final int CMD_NEW_CARD = 101;
    public static final int CMD_NEW_TEMPLATE = 102;
    public static final int CMD_NEW_FOLDER = 103;

    /**
     * Private constructor, so the class only holds constants and cannot be instantiated from
     * outside.
     */
    private Commands(){
    }
}
