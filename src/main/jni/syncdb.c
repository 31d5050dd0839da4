/*
 * The record store behind syncdb/CSdbDatabase: the natives its Java lines call.
 *
 * A store is two files. path.ind holds a header and one fixed-size entry per live record, in
 * creation order; path.dat holds the records' bytes. Both are little-endian. Every change writes
 * the index anew, so it is on disk when the call returns. Nonzero statuses are failures.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAGIC 0x42445348u /* "HSDB" */
#define NAME_SIZE 64
#define HEADER_SIZE (4 + 4 + 2 + 2 + NAME_SIZE + 8 + 4 + 4)
#define ENTRY_SIZE 18
#define FIRST_NEW_UID 0x10000 /* above the ids the model keeps in memory */

typedef struct {
	int32_t uid, parent;
	uint16_t attr;
	uint32_t offset, length;
} Entry;

typedef struct {
	char *indPath;
	FILE *dat;
	uint32_t creator;
	uint16_t version, blockSize;
	char name[NAME_SIZE];
	uint64_t password;
	int32_t nextUid;
	Entry *entries;
	uint32_t count, capacity;
} Store;

static void put16(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, uint32_t v) { put16(p, v); put16(p + 2, v >> 16); }
static uint32_t get16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static uint32_t get32(const unsigned char *p) { return get16(p) | (get16(p + 2) << 16); }

/* FNV-1a: the store keeps the password's hash, not the password. */
static uint64_t hashPassword(JNIEnv *env, jstring password) {
	const char *s = (*env)->GetStringUTFChars(env, password, NULL);
	uint64_t h = 0xcbf29ce484222325ull;
	for (const char *c = s; *c; c++) h = (h ^ (unsigned char) *c) * 0x100000001b3ull;
	(*env)->ReleaseStringUTFChars(env, password, s);
	return h;
}

static void closeStore(Store *db) {
	if (db->dat) fclose(db->dat);
	free(db->indPath);
	free(db->entries);
	memset(db, 0, sizeof(Store));
}

static int writeIndex(Store *db) {
	FILE *f = fopen(db->indPath, "wb");
	if (!f) return 1;
	unsigned char h[HEADER_SIZE] = {0}, e[ENTRY_SIZE];
	put32(h, MAGIC);
	put32(h + 4, db->creator);
	put16(h + 8, db->version);
	put16(h + 10, db->blockSize);
	memcpy(h + 12, db->name, NAME_SIZE);
	put32(h + 12 + NAME_SIZE, (uint32_t) db->password);
	put32(h + 16 + NAME_SIZE, (uint32_t) (db->password >> 32));
	put32(h + 20 + NAME_SIZE, db->nextUid);
	put32(h + 24 + NAME_SIZE, db->count);
	int failed = fwrite(h, HEADER_SIZE, 1, f) != 1;
	for (uint32_t i = 0; i < db->count && !failed; i++) {
		Entry *r = &db->entries[i];
		put32(e, r->uid);
		put32(e + 4, r->parent);
		put16(e + 8, r->attr);
		put32(e + 10, r->offset);
		put32(e + 14, r->length);
		failed = fwrite(e, ENTRY_SIZE, 1, f) != 1;
	}
	return fclose(f) != 0 || failed;
}

static char *joinPath(JNIEnv *env, jstring path, const char *extension) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	char *result = malloc(strlen(s) + strlen(extension) + 1);
	strcpy(result, s);
	strcat(result, extension);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return result;
}

static Entry *findEntry(Store *db, jint uid) {
	for (uint32_t i = 0; i < db->count; i++)
		if (db->entries[i].uid == uid) return &db->entries[i];
	return NULL;
}

/* Appends the bytes to the data file and points the entry at them. */
static int writeData(Store *db, Entry *r, JNIEnv *env, jbyteArray data, jint length) {
	if (length < 0 || length > (*env)->GetArrayLength(env, data) || fseek(db->dat, 0, SEEK_END)) return 1;
	long offset = ftell(db->dat);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int failed = length > 0 && fwrite(bytes, length, 1, db->dat) != 1;
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (failed || fflush(db->dat)) return 1;
	r->offset = (uint32_t) offset;
	r->length = (uint32_t) length;
	return 0;
}

#define STORE ((Store *) (intptr_t) self)
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_alnetra_handysafe_syncdb_CSdbDatabase_##name

NATIVE(jlong, doConstruct)(JNIEnv *env, jclass c) {
	return (jlong) (intptr_t) calloc(1, sizeof(Store));
}

NATIVE(void, release)(JNIEnv *env, jclass c, jlong self) {
	if (!self) return;
	closeStore(STORE);
	free(STORE);
}

NATIVE(jint, create)(JNIEnv *env, jclass c, jlong self, jstring path, jint creator, jstring name,
		jshort version, jshort blockSize) {
	Store *db = STORE;
	closeStore(db);
	char *datPath = joinPath(env, path, ".dat");
	db->dat = fopen(datPath, "w+b");
	free(datPath);
	if (!db->dat) return 1;
	db->indPath = joinPath(env, path, ".ind");
	db->creator = creator;
	db->version = version;
	db->blockSize = blockSize;
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	strncpy(db->name, s, NAME_SIZE - 1);
	(*env)->ReleaseStringUTFChars(env, name, s);
	db->nextUid = FIRST_NEW_UID;
	if (writeIndex(db)) {
		closeStore(db);
		return 2;
	}
	return 0;
}

NATIVE(jint, open)(JNIEnv *env, jclass c, jlong self, jstring path, jint creator) {
	Store *db = STORE;
	closeStore(db);
	db->indPath = joinPath(env, path, ".ind");
	char *datPath = joinPath(env, path, ".dat");
	db->dat = fopen(datPath, "r+b");
	free(datPath);
	FILE *f = fopen(db->indPath, "rb");
	unsigned char h[HEADER_SIZE], e[ENTRY_SIZE];
	int status = !db->dat || !f || fread(h, HEADER_SIZE, 1, f) != 1 ? 1
			: get32(h) != MAGIC ? 2 : get32(h + 4) != (uint32_t) creator ? 3 : 0;
	if (!status) {
		db->creator = creator;
		db->version = get16(h + 8);
		db->blockSize = get16(h + 10);
		memcpy(db->name, h + 12, NAME_SIZE);
		db->name[NAME_SIZE - 1] = 0;
		db->password = get32(h + 12 + NAME_SIZE) | (uint64_t) get32(h + 16 + NAME_SIZE) << 32;
		db->nextUid = get32(h + 20 + NAME_SIZE);
		db->count = db->capacity = get32(h + 24 + NAME_SIZE);
		db->entries = calloc(db->capacity + 1, sizeof(Entry));
		for (uint32_t i = 0; i < db->count && !status; i++) {
			Entry *r = &db->entries[i];
			status = fread(e, ENTRY_SIZE, 1, f) != 1 ? 4 : 0;
			r->uid = get32(e);
			r->parent = get32(e + 4);
			r->attr = get16(e + 8);
			r->offset = get32(e + 10);
			r->length = get32(e + 14);
		}
	}
	if (f) fclose(f);
	if (status) closeStore(db);
	return status;
}

NATIVE(jint, setPassword)(JNIEnv *env, jclass c, jlong self, jstring password) {
	STORE->password = hashPassword(env, password);
	return writeIndex(STORE);
}

NATIVE(jint, checkPassword)(JNIEnv *env, jclass c, jlong self, jstring password) {
	return STORE->password == hashPassword(env, password);
}

NATIVE(jint, changePassword)(JNIEnv *env, jclass c, jlong self, jstring oldPassword, jstring newPassword) {
	if (STORE->password != hashPassword(env, oldPassword)) return 1;
	STORE->password = hashPassword(env, newPassword);
	return writeIndex(STORE);
}

NATIVE(jstring, name)(JNIEnv *env, jclass c, jlong self) {
	return (*env)->NewStringUTF(env, STORE->name);
}

NATIVE(jshort, version)(JNIEnv *env, jclass c, jlong self) {
	return STORE->version;
}

NATIVE(jshort, recordBlockSize)(JNIEnv *env, jclass c, jlong self) {
	return STORE->blockSize;
}

NATIVE(jint, recordUids)(JNIEnv *env, jclass c, jlong self, jint parent, jintArray uids, jintArray count,
		jshort attr, jshort mask, jint operation) {
	Store *db = STORE;
	jint found = 0, room = uids ? (*env)->GetArrayLength(env, uids) : 0;
	for (uint32_t i = 0; i < db->count; i++) {
		Entry *r = &db->entries[i];
		if (r->parent != parent || (r->attr & (uint16_t) mask) != (uint16_t) attr) continue;
		if (uids && found < room) (*env)->SetIntArrayRegion(env, uids, found, 1, &r->uid);
		found++;
	}
	(*env)->SetIntArrayRegion(env, count, 0, 1, &found);
	return 0;
}

NATIVE(jint, recordSize)(JNIEnv *env, jclass c, jlong self, jint uid, jintArray length) {
	Entry *r = findEntry(STORE, uid);
	if (!r) return 1;
	jint value = r->length;
	(*env)->SetIntArrayRegion(env, length, 0, 1, &value);
	return 0;
}

NATIVE(jint, recordParent)(JNIEnv *env, jclass c, jlong self, jint uid, jintArray parent) {
	Entry *r = findEntry(STORE, uid);
	if (!r) return 1;
	(*env)->SetIntArrayRegion(env, parent, 0, 1, &r->parent);
	return 0;
}

NATIVE(jint, readRecord)(JNIEnv *env, jclass c, jlong self, jint uid, jbyteArray buffer) {
	Store *db = STORE;
	Entry *r = findEntry(db, uid);
	if (!r) return 1;
	jint length = (*env)->GetArrayLength(env, buffer);
	if ((uint32_t) length > r->length) length = r->length;
	if (length == 0) return 0;
	jbyte *bytes = malloc(length);
	int failed = fseek(db->dat, r->offset, SEEK_SET) || fread(bytes, length, 1, db->dat) != 1;
	if (!failed) (*env)->SetByteArrayRegion(env, buffer, 0, length, bytes);
	free(bytes);
	return failed;
}

NATIVE(jint, saveRecord)(JNIEnv *env, jclass c, jlong self, jint uid, jbyteArray buffer, jint length) {
	Entry *r = findEntry(STORE, uid);
	if (!r || writeData(STORE, r, env, buffer, length)) return 1;
	return writeIndex(STORE);
}

NATIVE(jint, newRecord)(JNIEnv *env, jclass c, jlong self, jint parent, jbyteArray buffer, jint length,
		jintArray uidInOut, jshort attr) {
	Store *db = STORE;
	jint uid;
	(*env)->GetIntArrayRegion(env, uidInOut, 0, 1, &uid);
	if (uid == 0) uid = db->nextUid++;
	else if (findEntry(db, uid)) return 1;
	else if (uid >= db->nextUid) db->nextUid = uid + 1;
	if (db->count == db->capacity) {
		db->capacity = db->capacity * 2 + 16;
		db->entries = realloc(db->entries, db->capacity * sizeof(Entry));
	}
	Entry *r = &db->entries[db->count];
	memset(r, 0, sizeof(Entry));
	r->uid = uid;
	r->parent = parent;
	r->attr = attr;
	if (writeData(db, r, env, buffer, length)) return 2;
	db->count++;
	(*env)->SetIntArrayRegion(env, uidInOut, 0, 1, &uid);
	return writeIndex(db);
}

NATIVE(jint, deleteRecord)(JNIEnv *env, jclass c, jlong self, jint uid, jint deleteChildren) {
	Store *db = STORE;
	Entry *r = findEntry(db, uid);
	if (!r) return 1;
	memmove(r, r + 1, (db->entries + db->count - r - 1) * sizeof(Entry));
	db->count--;
	return writeIndex(db);
}

NATIVE(jint, moveRecord)(JNIEnv *env, jclass c, jlong self, jint uid, jint parent) {
	Entry *r = findEntry(STORE, uid);
	if (!r) return 1;
	r->parent = parent;
	return writeIndex(STORE);
}

NATIVE(jint, setRecordAttr)(JNIEnv *env, jclass c, jlong self, jint uid, jshort attr) {
	Entry *r = findEntry(STORE, uid);
	if (!r) return 1;
	r->attr = attr;
	return writeIndex(STORE);
}

NATIVE(jint, recordAttr)(JNIEnv *env, jclass c, jlong self, jint uid, jshortArray attr) {
	Entry *r = findEntry(STORE, uid);
	if (!r) return 1;
	jshort value = r->attr;
	(*env)->SetShortArrayRegion(env, attr, 0, 1, &value);
	return 0;
}

NATIVE(jint, recordAttrEx)(JNIEnv *env, jclass c, jlong self, jint uid, jshortArray attr) {
	Entry *r = findEntry(STORE, uid);
	if (!r) return 1;
	jshort value = 0; /* deleted records leave the index, so every entry is live */
	(*env)->SetShortArrayRegion(env, attr, 0, 1, &value);
	return 0;
}
