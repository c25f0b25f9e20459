/*
 * sqldb.c - JNI natives of com.zenvitec.sqldb (SqlDatabaseImpl, SqlPreparedStatementImpl,
 * SqlResultSetImpl) over the system SQLite library (link with -lsqlite3).
 *
 * - Handles are jlong: sqlite3* for the database, sqlite3_stmt* for statements; 0 = not open.
 * - Failures throw SqlDatabaseException(fileName, lineNumber, errorCode, message), with SQLite's
 *   result code and message.
 * - Result-set column indexes from Java are 1-based, as in JDBC.
 * - Text crosses as UTF-16 (sqlite3_*16 APIs, NewString/GetStringChars), never as JNI modified
 *   UTF-8, so every character (e.g. emoji) round-trips; databases keep SQLite's default UTF-8.
 * - Dates are bound as seconds (a double, by the Java side); getDate_ returns milliseconds.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define DB(h)	((sqlite3 *)(intptr_t)(h))
#define ST(h)	((sqlite3_stmt *)(intptr_t)(h))
#define FN(type, cls, name)	JNIEXPORT type JNICALL Java_com_zenvitec_sqldb_##cls##_##name

static const jchar EMPTY16[1] = { 0 };

/* ---- exceptions ---------------------------------------------------------------------------- */

/* Throws SqlDatabaseException("sqldb.c", line, code, msg), unless an exception is pending. */
static void throw_msg(JNIEnv *env, int line, int code, jstring msg)
{
	if ((*env)->ExceptionCheck(env)) return;
	jclass cls = (*env)->FindClass(env, "com/zenvitec/sqldb/SqlDatabaseException");
	jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>",
		"(Ljava/lang/String;JILjava/lang/String;)V") : NULL;
	jstring file = init ? (*env)->NewStringUTF(env, "sqldb.c") : NULL;
	if (!file || !msg) return;	/* an OutOfMemoryError/NoSuchMethodError is pending instead */
	jobject e = (*env)->NewObject(env, cls, init, file, (jlong)line, (jint)code, msg);
	if (e) (*env)->Throw(env, (jthrowable)e);
}

static jstring new_string16(JNIEnv *env, const void *s)
{
	const jchar *p = s ? s : EMPTY16;
	jsize n = 0;
	while (p[n]) n++;
	return (*env)->NewString(env, p, n);
}

/* Throws with the database's current error message (or the generic text of code). */
static void throw_db(JNIEnv *env, int line, sqlite3 *db, int code)
{
	if ((*env)->ExceptionCheck(env)) return;
	throw_msg(env, line, code, db ? new_string16(env, sqlite3_errmsg16(db))
	                              : (*env)->NewStringUTF(env, sqlite3_errstr(code)));
}

#define THROW(code, ascii)	throw_msg(env, __LINE__, (code), (*env)->NewStringUTF(env, (ascii)))
#define THROW_DB(db, code)	throw_db(env, __LINE__, (db), (code))
#define NEED(h, what, ret)	do { if (!(h)) { THROW(SQLITE_MISUSE, what); return ret; } } while (0)
#define NEED_DB(ret)		NEED(db, "database is not open", ret)
#define NEED_STMT(ret)		NEED(stmt, "statement is closed", ret)

/* A failed step: throw, then reset so the statement can be rebound and run again. */
static void step_failed(JNIEnv *env, int line, sqlite3_stmt *st, int rc)
{
	throw_db(env, line, sqlite3_db_handle(st), rc);
	sqlite3_reset(st);
}

/* ---- strings ------------------------------------------------------------------------------- */

/* Java String -> malloc'd NUL-terminated standard UTF-8 (via String.getBytes("UTF-8")), placed
 * after `lead` spare bytes at the start of the buffer. NULL (exception pending) on failure. */
static char *utf8(JNIEnv *env, jstring s, size_t lead)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID get = cls ? (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B") : NULL;
	jstring cs = get ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
	jbyteArray a = cs ? (*env)->CallObjectMethod(env, s, get, cs) : NULL;
	if (!a || (*env)->ExceptionCheck(env)) return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	char *buf = malloc(lead + (size_t)n + 1);
	if (!buf) { THROW(SQLITE_NOMEM, "out of memory"); return NULL; }
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)(buf + lead));
	buf[lead + n] = 0;
	(*env)->DeleteLocalRef(env, a);
	return buf;
}

/* ---- SqlDatabaseImpl ----------------------------------------------------------------------- */

FN(jlong, SqlDatabaseImpl, open_1)(JNIEnv *env, jobject self, jstring path)
{
	(void)self;
	NEED(path, "database path is null", 0);
	char *file = utf8(env, path, 0);
	if (!file) return 0;
	sqlite3 *db = NULL;
	/* One connection is shared by the threads of the Java side, so ask for serialized mode. */
	int rc = sqlite3_open_v2(file, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE
	                                    | SQLITE_OPEN_FULLMUTEX, NULL);
	free(file);
	if (rc != SQLITE_OK) {
		THROW_DB(db, rc);
		sqlite3_close(db);
		return 0;
	}
	return (jlong)(intptr_t)db;
}

FN(void, SqlDatabaseImpl, close_1)(JNIEnv *env, jobject self, jlong db)
{
	(void)self;
	/* close_v2: statements still open are finalized later, then the connection goes away. */
	int rc = sqlite3_close_v2(DB(db));
	if (rc != SQLITE_OK) THROW_DB(DB(db), rc);
}

FN(jlong, SqlDatabaseImpl, getLastInsertRowId)(JNIEnv *env, jobject self, jlong db)
{
	(void)self;
	NEED_DB(0);
	return sqlite3_last_insert_rowid(DB(db));
}

/* ---- SqlPreparedStatementImpl -------------------------------------------------------------- */

FN(jlong, SqlPreparedStatementImpl, prepare_1)(JNIEnv *env, jobject self, jlong db, jstring sql)
{
	(void)self;
	NEED_DB(0);
	NEED(sql, "SQL is null", 0);
	jsize n = (*env)->GetStringLength(env, sql);
	if (n > 0x3FFFFFFF) { THROW(SQLITE_TOOBIG, "string or blob too big"); return 0; }
	const jchar *s = (*env)->GetStringChars(env, sql, NULL);
	if (!s) return 0;
	sqlite3_stmt *st = NULL;
	int rc = sqlite3_prepare16_v2(DB(db), s, n * 2, &st, NULL);
	(*env)->ReleaseStringChars(env, sql, s);
	if (rc != SQLITE_OK) { THROW_DB(DB(db), rc); return 0; }
	NEED(st, "no SQL statement in the text", 0);	/* empty or comment-only SQL */
	return (jlong)(intptr_t)st;
}

/* name may be given with its prefix (":id", "@id", "$id", "?1") or bare ("id": tries :, @, $).
 * Returns 0 if the statement has no such parameter. */
FN(jint, SqlPreparedStatementImpl, bindParameterIndex_1)(JNIEnv *env, jobject self, jlong db, jlong stmt, jstring name)
{
	(void)self; (void)db;
	NEED_STMT(0);
	if (!name) return 0;
	char *buf = utf8(env, name, 1);	/* buf[0] is room for a prefix */
	if (!buf) return 0;
	int idx = 0;
	if (buf[1] && strchr(":@$?", buf[1])) {
		idx = sqlite3_bind_parameter_index(ST(stmt), buf + 1);
	} else if (buf[1]) {
		for (const char *p = ":@$"; !idx && *p; p++) {
			buf[0] = *p;
			idx = sqlite3_bind_parameter_index(ST(stmt), buf);
		}
	}
	free(buf);
	return idx;
}

static void bound(JNIEnv *env, int line, jlong stmt, int rc)
{
	if (rc != SQLITE_OK) throw_db(env, line, sqlite3_db_handle(ST(stmt)), rc);
}
#define BOUND(rc)	bound(env, __LINE__, stmt, (rc))

FN(void, SqlPreparedStatementImpl, bindBlob_1)(JNIEnv *env, jobject self, jlong db, jlong stmt, jint i, jbyteArray v)
{
	(void)self; (void)db;
	NEED_STMT();
	if (!v) { BOUND(sqlite3_bind_null(ST(stmt), i)); return; }
	jsize n = (*env)->GetArrayLength(env, v);
	/* A NULL pointer would bind SQL NULL, so an empty array becomes a zero-length blob. */
	if (n == 0) { BOUND(sqlite3_bind_zeroblob(ST(stmt), i, 0)); return; }
	jbyte *p = (*env)->GetByteArrayElements(env, v, NULL);
	if (!p) return;
	int rc = sqlite3_bind_blob64(ST(stmt), i, p, (sqlite3_uint64)n, SQLITE_TRANSIENT);
	(*env)->ReleaseByteArrayElements(env, v, p, JNI_ABORT);
	BOUND(rc);
}

FN(void, SqlPreparedStatementImpl, bindDouble_1)(JNIEnv *env, jobject self, jlong db, jlong stmt, jint i, jdouble v)
{
	(void)self; (void)db;
	NEED_STMT();
	BOUND(sqlite3_bind_double(ST(stmt), i, v));
}

FN(void, SqlPreparedStatementImpl, bindLong_1)(JNIEnv *env, jobject self, jlong db, jlong stmt, jint i, jlong v)
{
	(void)self; (void)db;
	NEED_STMT();
	BOUND(sqlite3_bind_int64(ST(stmt), i, v));
}

FN(void, SqlPreparedStatementImpl, bindNull_1)(JNIEnv *env, jobject self, jlong db, jlong stmt, jint i)
{
	(void)self; (void)db;
	NEED_STMT();
	BOUND(sqlite3_bind_null(ST(stmt), i));
}

FN(void, SqlPreparedStatementImpl, bindString_1)(JNIEnv *env, jobject self, jlong db, jlong stmt, jint i, jstring v)
{
	(void)self; (void)db;
	NEED_STMT();
	if (!v) { BOUND(sqlite3_bind_null(ST(stmt), i)); return; }
	jsize n = (*env)->GetStringLength(env, v);
	const jchar *s = (*env)->GetStringChars(env, v, NULL);
	if (!s) return;
	/* SQLITE_UTF16 = native byte order, as jchar is; SQLite stores it as UTF-8. */
	int rc = sqlite3_bind_text64(ST(stmt), i, (const char *)(n ? s : EMPTY16),
	                             (sqlite3_uint64)n * 2, SQLITE_TRANSIENT, SQLITE_UTF16);
	(*env)->ReleaseStringChars(env, v, s);
	BOUND(rc);
}

/* Runs an update; a returned row (e.g. from a PRAGMA) is not an error. */
FN(void, SqlPreparedStatementImpl, step_1)(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	(void)self; (void)db;
	NEED_STMT();
	int rc = sqlite3_step(ST(stmt));
	if (rc != SQLITE_ROW && rc != SQLITE_DONE) step_failed(env, __LINE__, ST(stmt), rc);
}

FN(jint, SqlPreparedStatementImpl, changes_1)(JNIEnv *env, jobject self, jlong db)
{
	(void)self;
	NEED_DB(0);
	return sqlite3_changes(DB(db));
}

/* Bindings are kept. sqlite3_reset's result only repeats the last step's error, which step_
 * has already thrown, so it is not checked. */
FN(void, SqlPreparedStatementImpl, reset_1)(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	(void)self; (void)db;
	NEED_STMT();
	sqlite3_reset(ST(stmt));
}

/* Finalize always frees the statement; its result, like reset's, repeats an old error. */
FN(void, SqlPreparedStatementImpl, close_1)(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	(void)env; (void)self; (void)db;
	sqlite3_finalize(ST(stmt));
}

/* ---- SqlResultSetImpl ---------------------------------------------------------------------- */

FN(jint, SqlResultSetImpl, count_1)(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	(void)self; (void)db;
	NEED_STMT(0);
	return sqlite3_column_count(ST(stmt));
}

/* true when a row is available to read, false at the end of the results. */
FN(jboolean, SqlResultSetImpl, step_1)(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	(void)self; (void)db;
	NEED_STMT(JNI_FALSE);
	int rc = sqlite3_step(ST(stmt));
	if (rc == SQLITE_ROW) return JNI_TRUE;
	if (rc != SQLITE_DONE) step_failed(env, __LINE__, ST(stmt), rc);
	return JNI_FALSE;
}

/* Java's 1-based column index -> SQLite's 0-based one; -1 (exception thrown) if invalid. */
static int column(JNIEnv *env, int line, jlong stmt, jint i)
{
	if (!stmt) {
		throw_msg(env, line, SQLITE_MISUSE, (*env)->NewStringUTF(env, "statement is closed"));
		return -1;
	}
	if (i < 1 || i > sqlite3_column_count(ST(stmt))) {
		throw_msg(env, line, SQLITE_RANGE, (*env)->NewStringUTF(env, "column index out of range"));
		return -1;
	}
	return i - 1;
}
#define COLUMN(ret)	int c = column(env, __LINE__, stmt, i); if (c < 0) return ret

#define RS_ARGS		JNIEnv *env, jobject self, jlong db, jlong stmt, jint i

FN(jstring, SqlResultSetImpl, name_1)(RS_ARGS)
{
	(void)self; (void)db;
	COLUMN(NULL);
	const void *s = sqlite3_column_name16(ST(stmt), c);
	if (!s) { THROW(SQLITE_NOMEM, "out of memory"); return NULL; }
	return new_string16(env, s);
}

FN(jobject, SqlResultSetImpl, type_1)(RS_ARGS)
{
	static const char *const names[] = {
		[SQLITE_INTEGER] = "SQL_COLUMN_TYPE_INTEGER",
		[SQLITE_FLOAT]   = "SQL_COLUMN_TYPE_REAL",
		[SQLITE_TEXT]    = "SQL_COLUMN_TYPE_TEXT",
		[SQLITE_BLOB]    = "SQL_COLUMN_TYPE_BLOB",
		[SQLITE_NULL]    = "SQL_COLUMN_TYPE_NULL",
	};
	(void)self; (void)db;
	COLUMN(NULL);
	int t = sqlite3_column_type(ST(stmt), c);
	const char *name = (t >= 1 && t <= 5) ? names[t] : "SQL_COLUMN_TYPE_ANY";
	jclass cls = (*env)->FindClass(env, "com/zenvitec/sqldb/SqlColumnType");
	jfieldID f = cls ? (*env)->GetStaticFieldID(env, cls, name, "Lcom/zenvitec/sqldb/SqlColumnType;") : NULL;
	return f ? (*env)->GetStaticObjectField(env, cls, f) : NULL;
}

/* NULL column -> null; a zero-length blob -> an empty array. */
FN(jbyteArray, SqlResultSetImpl, getBlob_1)(RS_ARGS)
{
	(void)self; (void)db;
	COLUMN(NULL);
	if (sqlite3_column_type(ST(stmt), c) == SQLITE_NULL) return NULL;
	const void *p = sqlite3_column_blob(ST(stmt), c);
	int n = sqlite3_column_bytes(ST(stmt), c);
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a && p && n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, p);
	return a;
}

/* NULL column -> null. */
FN(jstring, SqlResultSetImpl, getString_1)(RS_ARGS)
{
	(void)self; (void)db;
	COLUMN(NULL);
	if (sqlite3_column_type(ST(stmt), c) == SQLITE_NULL) return NULL;
	const jchar *p = sqlite3_column_text16(ST(stmt), c);
	int bytes = sqlite3_column_bytes16(ST(stmt), c);
	if (!p) {
		sqlite3 *h = sqlite3_db_handle(ST(stmt));
		if (sqlite3_errcode(h) == SQLITE_NOMEM) { THROW_DB(h, SQLITE_NOMEM); return NULL; }
		p = EMPTY16, bytes = 0;
	}
	return (*env)->NewString(env, p, bytes / 2);
}

/* Stored seconds (REAL) -> milliseconds, rounded to the nearest. */
static jlong seconds_to_ms(double s)
{
	double ms = s * 1000.0;
	return (jlong)(ms < 0 ? ms - 0.5 : ms + 0.5);
}

/* Numeric getters: SQLite's conversions; a NULL column reads as 0. */
#define GETTER(jtype, name, expr) \
	FN(jtype, SqlResultSetImpl, name)(RS_ARGS) \
	{ (void)self; (void)db; COLUMN(0); return (jtype)(expr); }

GETTER(jlong,    getDate_1,    seconds_to_ms(sqlite3_column_double(ST(stmt), c)))
GETTER(jboolean, getBoolean_1, sqlite3_column_int64(ST(stmt), c) != 0)
GETTER(jchar,    getChar_1,    sqlite3_column_int(ST(stmt), c))
GETTER(jshort,   getShort_1,   sqlite3_column_int(ST(stmt), c))
GETTER(jint,     getInt_1,     sqlite3_column_int(ST(stmt), c))
GETTER(jlong,    getLong_1,    sqlite3_column_int64(ST(stmt), c))
GETTER(jfloat,   getFloat_1,   sqlite3_column_double(ST(stmt), c))
GETTER(jdouble,  getDouble_1,  sqlite3_column_double(ST(stmt), c))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm; (void)reserved;
	return JNI_VERSION_1_6;
}
