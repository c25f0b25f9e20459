/*
 * Wraps a shared database helper for one unit of work: it takes a reference on the helper when
 * built and gives it back on close. performBlock runs code under a lock object shared by every
 * context of the same database path, getDao hands out DAOs, and callInTransaction runs a callable
 * inside a SQLite transaction on the helper's read-write connection.
 */
package com.zenvitec.sd;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class SdManagedObjectContext implements Closeable {

    public SdManagedObjectContext(SdDatabaseHelper helper, Object lockObject) {
        m_helper = helper;
        // The reference keeps the helper alive while this context is open; close gives it back.
        helper.addReference();
        m_lockObject = lockObject;
    }

    public Object performBlock(SdBlock<?> block) throws Exception {
        Object ret;
        // Contexts built by the manager for the same path share this lock, so their blocks run one
        // at a time.
        synchronized (m_lockObject) {
            ret = block.call();
        }
        return ret;
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return m_helper.getDao(clazz);
    }

    /* 接続のSQLiteDatabaseを取り出し、非排他トランザクション内でcallableを実行する。 */
    public Object callInTransaction(Callable<?> callable) throws SQLException {
        ConnectionSource cs = m_helper.getConnectionSource();
        DatabaseConnection c = cs.getReadWriteConnection();
        Object ret;

        final SQLiteDatabase db;
        boolean ok;
        try {
            // The SQLiteDatabase is read by reflection from a field named "db"; if the connection
            // class has no such field, a SQLException is thrown before any transaction starts.
            Field field = c.getClass().getDeclaredField("db");
            field.setAccessible(true);
            db = (SQLiteDatabase) field.get(c);
            ok = false;
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Can not get database from database connection", e);
        }
        try {
            // A transaction is only opened when saveSpecialConnection reports true; otherwise the
            // callable runs without begin or end here.
            if (cs.saveSpecialConnection(c)) {
                db.beginTransactionNonExclusive();
                ok = true;
            }
            try {
                ret = callable.call();
                if (ok) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } catch (SQLException e) {
                // Ending without setTransactionSuccessful rolls the transaction back; non-SQL
                // exceptions are wrapped in a SQLException.
                if (ok) {
                    db.endTransaction();
                }
                throw e;
            } catch (Exception e) {
                if (ok) {
                    db.endTransaction();
                }
                throw SqlExceptionUtil.create("Operation in transaction threw non-SQL exception", e);
            }
        } finally {
            // The connection is cleared and released on every path, including failures.
            cs.clearSpecialConnection(c);
            cs.releaseConnection(c);
        }
        return ret;
    }

    @Override
    public void close() {
        // Nulling the helper makes a second close do nothing.
        if (m_helper != null) {
            m_helper.releaseReference();
            m_helper = null;
        }
    }

    protected SdDatabaseHelper m_helper = null;
    protected Object m_lockObject = null;
}
