/*
 * Owns the database helpers for one database file: a main helper created by setupMainContext, and
 * a pool of at most three helpers handed to child contexts. One lock object per path is shared
 * across all managers, so migration, setup and context blocks for the same file are serialised.
 * createDatabaseHelper must be overridden, since the base version throws. discard marks the
 * manager unusable and releases the pool and the main helper.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SdManagedObjectContextManager {

    public SdManagedObjectContextManager(String dbpath) {
        m_dbpath = dbpath;
        m_lockObject = getLockObjectFromDbPath(dbpath);
    }

    public static String getDatabaseFileDir() {
        return CmUtils.getPrivateDataDirectory() + DATABASE_DIR;
    }

    public static String getDatabaseFilePathWithFileName(String dbFileName) {
        String dir = getDatabaseFileDir();
        File file = new File(dir);
        if (!file.exists()) {
            // mkdir creates only the last directory level and its result is ignored.
            file.mkdir();
        }

        return dir + "/" + dbFileName;
    }

    /**
     * Static and synchronized so two managers for the same path receive the same lock; entries are
     * kept for the life of the process.
     */
    protected static synchronized Object getLockObjectFromDbPath(String path) {
        if (_lockObjects == null) {
            _lockObjects = new HashMap<String, Object>();
        }
        Object lobj = _lockObjects.get(path);
        if (lobj == null) {
            lobj = new Object();
            _lockObjects.put(path, lobj);
        }
        return lobj;
    }

    /* public method */
    public void setupMainContext() {
        synchronized (m_lockObject) {
            m_helper = createDatabaseHelper();

            m_helper.getWritableDatabase();
        }
    }

    public SdManagedObjectContext createChildContext() {
        // Returns null before setupMainContext or after discard.
        if (m_helper == null) {
            return null;
        }
        SdManagedObjectContext ret = null;
        SdDatabaseHelper helper = null;
        try {
            helper = getDatabaseHelper();
            if (helper != null) {
                ret = new SdManagedObjectContext(helper, m_lockObject);
            }
        } finally {
            if (helper != null) {
                // The context constructor adds its own reference, so the caller's reference is
                // dropped here. For a pooled helper at count 1: getDatabaseHelper makes it 2, the
                // context makes it 3, this release makes it 2, and close on the context brings it
                // back to 1, so the pool can reuse it.
                helper.releaseReference();
            }
        }
        return ret;
    }

    public void doMigration() {
        synchronized (m_lockObject) {
            // ヘルパーを生成してマイグレーションを行い、すぐに解放する。
            SdDatabaseHelper helper = null;
            try {
                // The helper is created and released under the path lock; any migration work
                // happens inside the subclass's createDatabaseHelper.
                helper = createDatabaseHelper();
            } finally {
                if (helper != null) {
                    helper.releaseReference();
                }
            }
        }
    }

    public boolean isDbFileExists() {
        return (m_dbpath == null) ? (false) : (new File(m_dbpath).exists());
    }

    /**
     * プールからヘルパーを取得する。使われていないものがなければ生成する。
     */
    protected synchronized SdDatabaseHelper getDatabaseHelper() {
        // After discard no helper is handed out, so createChildContext returns null.
        if (m_discarded) {
            return null;
        }
        SdDatabaseHelper helper = null;
        // poolを走査後使われていないhelperがあれば、使う。
        for (SdDatabaseHelper ahelper : m_pool) {
            // A count of 1 means only the pool holds the helper, so no context is using it.
            if (ahelper.getReferenceCount() == 1) {
                ahelper.addReference();
                helper = ahelper;
                break;
            }
        }
        if (helper == null) {
            helper = createDatabaseHelper();

            // poolに制限を設ける。
            if (m_pool.size() < MAX_POOL_HELPER_COUNT) {
                m_pool.add(helper);
                // 参照カウントを+1する。
                helper.addReference();
            }
        }

        return helper;
    }

    protected SdDatabaseHelper createDatabaseHelper() {
        // サブクラスで実装するものとする。
        throw new UnsupportedOperationException();
    }

    public boolean isDiscarded() {
        return m_discarded;
    }

    public synchronized void discard() {
        m_discarded = true;
        // Only the pool's references are released; helpers held by open contexts live on until
        // those contexts close.
        for (SdDatabaseHelper helper : m_pool) {
            helper.releaseReference();
        }
        m_pool.clear();

        if (m_helper != null) {
            m_helper.releaseReference();
            m_helper = null;
        }
    }

    /* getter */
    public String getDatabaseFilePath() {
        return m_dbpath;
    }

    /* private */
    private static final String DATABASE_DIR = "/.sdstorage";

    private static HashMap<String, Object>  _lockObjects;
    private static final int MAX_POOL_HELPER_COUNT = 3;

    /**
     * DBパスごとに共有されるロックオブジェクト。
     */
    protected Object m_lockObject = null;
    protected String  m_dbpath = null;
    /**
     * メインコンテキストのヘルパー。setupMainContextで生成する。
     */
    protected SdDatabaseHelper  m_helper = null;
    protected ArrayList<SdDatabaseHelper> m_pool = new ArrayList<SdDatabaseHelper>();
    protected boolean m_discarded;
}
