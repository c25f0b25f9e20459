/*
 * Base helper for the package's ORMLite SQLite databases. It adds a synchronized reference count,
 * so one open helper can be shared and is closed only when its last holder releases it.
 */
package com.zenvitec.sd;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.zenvitec.cm.CmUtils;

public abstract class SdDatabaseHelper extends OrmLiteSqliteOpenHelper {

    protected int m_referenceCounter;

    //------------------------------------------------------------------------
    // constructing
    //------------------------------------------------------------------------

    public SdDatabaseHelper(String dbpath, int version) {
        super(CmUtils.getApplicationContext(), dbpath, null, version);

        // The creator holds the first reference.
        m_referenceCounter = 1;
    }

    //------------------------------------------------------------------------
    // reference counting
    //------------------------------------------------------------------------

    public synchronized void addReference() {
        ++m_referenceCounter;
    }

    public synchronized int getReferenceCount() {
        return m_referenceCounter;
    }

    public synchronized void releaseReference() {
        // Each addReference needs a matching release. The database closes once the count drops to
        // zero or below.
        if (--m_referenceCounter <= 0) {
            close();
        }
    }
}
