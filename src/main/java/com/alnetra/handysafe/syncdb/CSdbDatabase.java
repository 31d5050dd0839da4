/*
 * Wraps a native database object held by the library loaded in the static block, which this class
 * reaches by a numeric handle. The constructor obtains the handle, and each instance method passes
 * it to a matching static native function. Calls that report status get back an int where zero
 * means success and any other value is thrown as an IOException. Values the native side sends back
 * (counts, sizes, parents, attributes, new uids) come through one-element arrays. release() should
 * be the last call, since it zeroes the handle that every other method uses.
 */
package com.alnetra.handysafe.syncdb;

import java.io.IOException;

public class CSdbDatabase {

	/**
	 * Native handle for this instance, set by doConstruct() and reset to 0 by release(); every
	 * method reads it.
	 */
	private long self;

	public CSdbDatabase() throws IOException {
		self = doConstruct();
		// A zero handle is treated as construction failure, so an instance that exists always
		// starts with a non-zero handle.
		if (self == 0) throw new IOException("Cannot construct object");
	}

	public void release() {
		release(self);
		// Zeroing the field stops the released handle from being passed to native code again by
		// later calls on this object.
		self = 0;
	}

	/**
	 * The name and result code go into the exception message, so a failing create can be told
	 * apart from a failing open in logs.
	 */
	public void create(String path, int creator, String name, short version, short blockSize) throws IOException {
		int result = create(self, path, creator, name, version, blockSize);
		if (0 != result) throw new IOException("Cannot create db: path = " + path + " name = " + name +  " result = " + result);
	}

	public void open(String path, int creator) throws IOException {
		int result = open(self, path, creator);
		if (0 != result) {
			throw new IOException("Cannot open db: " + path + " result: " + result);
		}
	}

	public int encrypted() {
		return encrypted(self);
	}

	public void changePassword(String aOldPassword, String aNewPassword) throws IOException {
		int result = changePassword(self, aOldPassword, aNewPassword);
		if (0 != result) throw new IOException("Can't change password");
	}

	public void setPassword(String aPassword) throws IOException {
		int result = setPassword(self, aPassword);
		if (0 != result) throw new IOException("Can't set password");
	}

	public int checkPassword(String aPassword) {
		return checkPassword(self, aPassword);
	}

	public String name() {return name(self);}

	public short recordBlockSize() {
		return recordBlockSize(self);
	}

	public short version() {return version(self);}

	public short attr() {
		return attr(self);
	}

	public int created() {
		return created(self);
	}

	public int modified() {
		return modified(self);
	}

	public int lastBackup() {
		return lastBackup(self);
	}

	/**
	 * aMaxSize is handed to the native side as an array, so that side can read or write its
	 * element; what it stores there is not decided here.
	 */
	public byte[] data(int[] aMaxSize) {
		return data(self, aMaxSize);
	}

	public void setAttr(short aAttr) throws IOException {
		int result = setAttr(self, aAttr);
		if (0 != result) throw new IOException("Can't set attr");
	}

	public void setData(byte[] aData, int aLength) throws IOException {
		int reslut = setData(self, aData, aLength);
		if (0 != reslut) throw new IOException("Can't set data");
	}

	/**
	 * Unlike commitTransaction, the native call returns nothing, so a begin can't fail from the
	 * Java side.
	 */
	public void beginTransaction() {
		beginTransaction(self);
	}

	public void commitTransaction() throws IOException {
		int result = commitTransaction(self);
		if (0 != result) throw new IOException("Can't commit transaction");
	}

	/**
	 * Returns the count the native side stores in count[0], starting from 0. Tests.testDb2 calls
	 * this twice: first with a null aUids to learn the count, then with an array of exactly that
	 * size to receive the uids.
	 */
	public int recordUids(int aParentUid, int[] aUids, short aAttr, short aAttrMask, int aOperation) throws IOException {
		int[] count = new int[1];
		count[0] = 0;
		int result = recordUids(self, aParentUid, aUids, count, aAttr, aAttrMask, aOperation);
		if (0 != result) throw new IOException("Can't obtain record uids");
		return count[0];
	}

	public int recordSize(int aUid) throws IOException {
		int[] length = new int[1];
		int result = recordSize(self, aUid, length);
		if (0 != result) throw new IOException("Can't obtain record size");
		return length[0];
	}

	public int recordParent(int aUid) throws IOException {
		int[] parent = new int[1];
		int result = recordParent(self, aUid, parent);
		if (0 != result) throw new IOException("Can't obtain record parent");
		return parent[0];
	}

	public void readRecord(int aUid, byte[] aBuffer) throws IOException {
		int result = readRecord(self, aUid, aBuffer);
		if (0 != result) throw new IOException("Can't read record");
	}

	/**
	 * Two native calls in sequence: recordSize sizes the buffer, then readRecord fills it. For a
	 * 12-byte record this allocates byte[12] and reads into it.
	 */
	public byte[] readRecord(int aUid) throws IOException {
		int count = recordSize(aUid);
		byte[] result = new byte[count];
		readRecord(aUid, result);
		return result;
	}

	public void saveRecord(int aUid, byte[] aBuffer) throws IOException {
		// The whole array is saved, because its own length is passed as the record length.
		int result = saveRecord(self, aUid, aBuffer, aBuffer.length);
		if (0 != result) throw new IOException("Can't save record");
	}

	public int newRecord(int aParentUid, byte[] aBuffer, int newId, short aAttr) throws IOException {
		// The uid array is seeded with newId. The method returns whatever uid the native call
		// leaves in it, which may differ from newId.
		int[] aUid = {newId};
		int result = newRecord(self, aParentUid, aBuffer, aBuffer.length, aUid, aAttr);
		if (0 != result) throw new IOException("Can't create new record");
		return aUid[0];
	}

	public void deleteRecord(int aUid, int aDeleteChildren) throws IOException {
		int result = deleteRecord(self, aUid, aDeleteChildren);
		if (0 != result) throw new IOException("Can't delete record");
	}

	public void moveRecord(int aUid, int aParentUid) throws IOException {
		int result = moveRecord(self, aUid, aParentUid);
		if (0 != result) throw new IOException("Can't move record");
	}

	public void setRecordAttr(int aUid, short aAttr) throws IOException {
		int result = setRecordAttr(self, aUid, aAttr);
		if (0 != result) throw new IOException("Can't set record attr");
	}

	public short recordAttr(int aUid) throws IOException {
		short[] attr = new short[1];
		int result = recordAttr(self, aUid, attr);
		if (0 != result) throw new IOException("Can't read record attr");
		return attr[0];
	}
	
	public short recordAttrEx(int aUid) throws IOException {
		short[] attr = new short[1];
		int result = recordAttrEx(self, aUid, attr);
		// Unlike the other record methods, this message includes the native result code and the
		// uid.
		if (0 != result) throw new IOException("Can't read record attr ex: " + result + ", uid: " + aUid);
		return attr[0];
	}

	/**
	 * Native entry points take the handle first. The ones that return int report status, with 0
	 * meaning success.
	 */
	private static native long doConstruct();
	private static native int create(long selfId, String path, int creator, String name, short version, short blockSize);
	private static native int open(long selfId, String path, int creator);
	private static native void release(long selfId);
	private static native int encrypted(long selfId);
	private static native int changePassword(long selfId, String aOldPassword, String aNewPassword);
	private static native int setPassword(long selfId, String aPassword);
	private static native int checkPassword(long selfId, String aPassword);
	private static native String name(long selfId);
	private static native short recordBlockSize(long selfId);
	private static native short version(long selfId);
	private static native short attr(long selfId);
	private static native int created(long selfId);
	private static native int modified(long selfId);
	private static native int lastBackup(long selfId);
	private static native byte[] data(long selfId, int[] aMaxSize);
	private static native int setAttr(long selfId, short aAttr);
	private static native int setData(long selfId, byte[] aData, int aLength);
	private static native void beginTransaction(long selfId);
	private static native int commitTransaction(long selfId);
	private static native int recordUids(long selfId, int aParentUid, int[] aUids, int[] count, short aAttr, short aAttrMask, int aOperation);
	private static native int recordSize(long selfId, int aUid, int[] length);
	private static native int recordParent(long selfId, int aUid, int[] parent);
	private static native int readRecord(long selfId, int aUid, byte[] aBuffer);
	private static native int saveRecord(long selfId, int aUid, byte[] aBuffer, int aLength);
	private static native int newRecord(long selfId, int aParentUid, byte[] aBuffer, int aLength, int[] aUid, short aAttr);
	private static native int deleteRecord(long selfId, int aUid, int aDeleteChildren);
	private static native int moveRecord(long selfId, int aUid, int aParentUid);
	private static native int setRecordAttr(long selfId, int aUid, short aAttr);
	private static native int recordAttr(long selfId, int aUid, short[] attr);
	private static native int recordAttrEx(long selfId, int aUid, short[] attr);

	static {
		// Runs once, when the class is initialized, so the library is loaded before doConstruct or
		// any other native method is first called.
		System.loadLibrary("handysafe_syncdb");
	}

};
