/*
 * Constants for the sync database: its base name, folder names, file extensions, creator and
 * version numbers, and fixed folder ids. It also holds the reference values, which split into an X
 * part in the low four bits and a Y part in the next four.
 */
package com.alnetra.handysafe.model;

public final class ModelDef
{
	// Sync database
	public static final String KSyncDatabaseName = "Safe";
	/**
	 * Equal to KSyncDatabaseFolderV2, so the current folder is the version 2 one.
	 */
	public static final String KSyncDatabaseFolder = "HandySafePro";
	public static final String KSyncDatabaseRecordExtension = ".dat";
	public static final String KSyncDatabaseIndexExtension = ".ind";
	public static final String KSyncDatabaseTempExtension = ".tmp";

	public static final String KSyncDatabaseFolderV1 = "HandySafe";
	public static final String KSyncDatabaseFolderV2 = "HandySafePro";
	public static final int KSyncDbCreator = 0x10009aed;
	public static final int KSyncDbVersion1 = 0x1;
	public static final int KSyncDbVersion2 = 0x2;
	/**
	 * Declared short while the version constants are int; the constant value 2 narrows without a
	 * cast.
	 */
	public static final short KSyncDbVersion = KSyncDbVersion2;


	public static final String KDatabaseRecordFilePathV1Old = "c:\\Safe.dat";
	public static final String KDatabaseIndexFilePathV1Old = "c:\\Safe.ind";

	public static final int KSyncUidUnfiledFolder = 0x63;
	public static final int KSyncUidAllFolder = 0x62;
	public static final int KSyncUidTemplateFolder = 0x64;
	public static final int KSyncUidSearchResultFolder = 0x65;
	public static final int KSyncUidTrashFolder = 0x66;
	public static final int KSyncUidStandardTemplateFolder = 0x67;
	
	/**
	 * X values sit in the low nibble (KMaskXReference 15) and Y values in the high nibble
	 * (KMaskYReference 240), so one of each fits in one int: 2 | 80 = 82, then 82 & 15 = 2 and 82
	 * & 240 = 80.
	 */
	public static final int KAbsTReference = 0;
	public static final int KPrvTReference = 16;
	public static final int KPrvLReference = 1;
	public static final int KPrvRReference = 2;
	public static final int KPrvMxReference = 3;
	public static final int KPrvMyReference = 48;
	public static final int KPrvBReference = 32;
	public static final int KOccTReference = 64;
	public static final int KOccLReference = 4;
	public static final int KOccRReference = 5;
	public static final int KOccBReference = 80;
	/**
	 * KAbsLReference and KAbsTReference are both 0, so a zero nibble selects the Abs value on that
	 * axis.
	 */
	public static final int KAbsLReference = 0;
	public static final int KMaskXReference = 15;
	public static final int KMaskYReference = 240;
	/**
	 * Each axis has six values: 0 to 5 for X, and 0 to 80 in steps of 16 for Y.
	 */
	public static final int KReferenceCount = 6;
	
	private ModelDef()
	{
		
	}
}
