/*
 * Maps icon indexes and image names to Android drawable resource ids. Folder and card icons are
 * looked up by position in fixed arrays, and named images come from a map filled once in the
 * static initializer. A result of 0 means there is no drawable.
 */
package com.alnetra.handysafe.ui;

import com.alnetra.handysafe.R;

import java.util.HashMap;

public final class IconsMap {
    
    /**
     * The folder, trash-folder and templates-folder icons at indexes 0, 1 and 2.
     */
    static private final int[] sFolderIcons = {
        R.drawable.folder, R.drawable.trashfolder, R.drawable.templatesfolder
    };
    
    /**
     * The position is the icon index callers pass, so inserting or reordering entries shifts every
     * later icon. Slot 0 holds 0, meaning no icon.
     */
    static private final int[] sCardIcons = new int[] {
        /* 0 */ 0,
        /* 1 */ R.drawable.bankaccount,
        /* 2 */ R.drawable.callingcard,
        /* 3 */ R.drawable.carinfo,
        /* 4 */ R.drawable.clothessizes,
        /* 5 */ R.drawable.combinationlock,
        /* 6 */ R.drawable.contact,
        /* 7 */ R.drawable.creditcard,
        /* 8 */ R.drawable.driverslicense,
        /* 9 */ R.drawable.emergencynumbers,
        /* 10 */ R.drawable.generalpurpose,
        /* 11 */ R.drawable.healthnumbers,
        /* 12 */ R.drawable.idcard,
        /* 13 */ R.drawable.insurancepolicy,
        /* 14 */ R.drawable.lensprescription,
        /* 15 */ R.drawable.librarycard,
        /* 16 */ R.drawable.membershipinfo,
        /* 17 */ R.drawable.notecard,
        /* 18 */ R.drawable.passportinfo,
        /* 19 */ R.drawable.password,
        /* 20 */ R.drawable.prescription,
        /* 21 */ R.drawable.serialnumber,
        /* 22 */ R.drawable.socialsecuritynumber,
        /* 23 */ R.drawable.softwareserialnumber,
        /* 24 */ R.drawable.voicemailinfo,
        /* 25 */ R.drawable.website,
        /* 26 */ R.drawable.address,
        /* 27 */ R.drawable.americanexpress,
        /* 28 */ R.drawable.dinersclub,
        /* 29 */ R.drawable.discover,
        /* 30 */ R.drawable.emailaccount,
        /* 31 */ R.drawable.internetserviceprovider,
        /* 32 */ R.drawable.mastercard,
        /* 33 */ R.drawable.visa,
        /* 34 */ R.drawable.maestro,
        /* 35 */ R.drawable.yahoo,
        /* 36 */ R.drawable.wifi,
        /* 37 */ R.drawable.google,
        /* 38 */ R.drawable.myspace,
        /* 39 */ R.drawable.youtube,
        /* 40 */ R.drawable.facebook,
        /* 41 */ R.drawable.live,
        /* 42 */ R.drawable.wiki,
        /* 43 */ R.drawable.msn,
        /* 44 */ R.drawable.ebay,
        /* 45 */ R.drawable.aol,
        /* 46 */ R.drawable.mailru,
        /* 47 */ R.drawable.vkontakte,
        /* 48 */ R.drawable.yandex,
        /* 49 */ R.drawable.odnoklassniki,
        /* 50 */ R.drawable.rambler,
        /* 51 */ R.drawable.fc2,
        /* 52 */ R.drawable.sina,
        /* 53 */ R.drawable.rapidshare,
        /* 54 */ R.drawable.blogger,
        /* 55 */ R.drawable.gmail,
        /* 56 */ R.drawable.skype,
        /* 57 */ R.drawable.icq,
        /* 58 */ R.drawable.ovi,
        /* 59 */ R.drawable.microsoft,
        /* 60 */ R.drawable.twitter,
        /* 61 */ R.drawable.linux,
        /* 62 */ R.drawable.mac,
        /* 63 */ R.drawable.doorlock,
        /* 64 */ R.drawable.notebook,
        /* 65 */ R.drawable.safe,
        /* 66 */ R.drawable.sim,
        /* 67 */ R.drawable.phone,
    };
    
    /**
     * Keys are exact, case-sensitive names. Colour names map to plain drawables, and card-type
     * names map to the matching "foreground" drawables.
     */
    static private final HashMap<String, Integer> sBfMap = new HashMap<String, Integer>();
    
    static {
        sBfMap.put("Black", R.drawable.black);
        sBfMap.put("Blue2", R.drawable.blue2);
        sBfMap.put("DarkBlue", R.drawable.darkblue);
        sBfMap.put("DarkGreen", R.drawable.darkgreen);
        sBfMap.put("DarkRed", R.drawable.darkred);
        sBfMap.put("Gold", R.drawable.gold);
        sBfMap.put("Green", R.drawable.green);
        sBfMap.put("Grey", R.drawable.grey);
        sBfMap.put("Magenta", R.drawable.magenta);
        sBfMap.put("Orange", R.drawable.orange);
        sBfMap.put("Purple", R.drawable.purple);
        sBfMap.put("Red", R.drawable.red);
        sBfMap.put("BankAccount", R.drawable.foregroundbankaccount);
        sBfMap.put("CallingCard", R.drawable.foregroundcallingcard);
        sBfMap.put("CarInfo", R.drawable.foregroundcarinfo);
        sBfMap.put("ClothesSizes", R.drawable.foregroundclothessizes);
        sBfMap.put("CombinationLock", R.drawable.foregroundcombinationlock);
        sBfMap.put("Contact", R.drawable.foregroundcontact);
        sBfMap.put("CreditCard", R.drawable.foregroundcreditcard);
        sBfMap.put("DriversLicense", R.drawable.foregrounddriverslicense);
        sBfMap.put("EmergencyNumbers", R.drawable.foregroundemergencynumbers);
        sBfMap.put("GeneralPurpose", R.drawable.foregroundgeneralpurpose);
        sBfMap.put("HealthNumbers", R.drawable.foregroundhealthnumbers);
        sBfMap.put("IdCard", R.drawable.foregroundidcard);
        sBfMap.put("InsurancePolicy", R.drawable.foregroundinsurancepolicy);
        sBfMap.put("LensPrescription", R.drawable.foregroundlensprescription);
        sBfMap.put("LibraryCard", R.drawable.foregroundlibrarycard);
        sBfMap.put("MembershipInfo", R.drawable.foregroundmembershipinfo);
        sBfMap.put("NoteCard", R.drawable.foregroundnotecard);
        sBfMap.put("PassportInfo", R.drawable.foregroundpassportinfo);
        sBfMap.put("Password", R.drawable.foregroundpassword);
        sBfMap.put("Prescription", R.drawable.foregroundprescription);
        sBfMap.put("SerialNumber", R.drawable.foregroundserialnumber);
        sBfMap.put("SocialSecurityNumber", R.drawable.foregroundsocialsecuritynumber);
        sBfMap.put("SoftwareSerialNumber", R.drawable.foregroundsoftwareserialnumber);
        sBfMap.put("VoiceMailInfo", R.drawable.foregroundvoicemailinfo);
        sBfMap.put("WebSite", R.drawable.foregroundwebsite);
        sBfMap.put("Address", R.drawable.foregroundaddress);
        sBfMap.put("AmericanExpress", R.drawable.foregroundamericanexpress);
        sBfMap.put("DinersClub", R.drawable.foregrounddinersclub);
        sBfMap.put("Discover", R.drawable.foregrounddiscover);
        sBfMap.put("EmailAccount", R.drawable.foregroundemailaccount);
        sBfMap.put("InternetServiceProvider", R.drawable.foregroundinternetserviceprovider);
        sBfMap.put("MasterCard", R.drawable.foregroundmastercard);
        sBfMap.put("Visa", R.drawable.foregroundvisa);
        sBfMap.put("Maestro", R.drawable.foregroundmaestro);
    }
    
    private IconsMap() {
    }

    /**
     * There is no bounds check, so an index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    static public int getFolderIcon(int aIndex) {
        return sFolderIcons[aIndex];
    }
    
    /**
     * Returns 68, which counts the empty slot 0, so the real icons are indexes 1 to count-1.
     */
    static public int getCardIconCount() {
        return sCardIcons.length;
    }
    
    /**
     * Unchecked: getCardIcon(0) returns 0 and getCardIcon(7) returns the creditcard drawable,
     * while a negative index or one of 68 or more throws ArrayIndexOutOfBoundsException.
     */
    static public int getCardIcon(int aIndex) {
        return sCardIcons[aIndex];
    }
    
    /**
     * Looks the name up exactly, so "Visa" gives the foregroundvisa drawable, while "visa", an
     * unlisted name or null gives 0 and the boxed value is never unboxed when it is missing.
     */
    static public int ImageIdToResourceId(String aAttr) {
    	Integer r = sBfMap.get(aAttr);
        return r == null ? 0 : r;
    }
    
}
