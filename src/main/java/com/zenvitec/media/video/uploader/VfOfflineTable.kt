/*
 * Records, in table_offline_manager, which tickets each (driveId, documentId) pair refers to, so
 * that updateTicketsInDocument can compare a document's current ticket set with the stored rows.
 * It inserts tickets that are new, deletes tickets that were dropped and reports any dropped
 * ticket that no row references any more. The database is held only through a WeakReference, so
 * once it has been collected every helper returns false or an empty set. initialize creates one
 * shared instance and terminate clears it. The constructor creates the schema, so the database
 * must already be open when it runs.
 */
package com.zenvitec.media.video.uploader

import com.zenvitec.cm.CmLog
import com.zenvitec.sqldb.SqlDatabase
import com.zenvitec.sqldb.SqlDatabaseException
import java.lang.ref.WeakReference
import java.util.HashSet

/*
 * VfOfflineTable keeps the tickets that access downloaded video files in table_offline_manager.
 *
 * If a video file's tickets are depleted, it is no longer accessed by any document
 * and is reported for removal.
 */
class VfOfflineTable @Throws(SqlDatabaseException::class) constructor(db: SqlDatabase) {
    /**
     * The database is held weakly, so this table does not keep it alive; once it is collected,
     * database yields null and every caller falls back to false or an empty result.
     */
    private val _database: WeakReference<SqlDatabase> = WeakReference(db)
    val database: SqlDatabase?
        get() = _database.get()

    companion object {
        // initialize only builds an instance when none exists, so a second call with another
        // database keeps the first binding until terminate clears it.
        var instance: VfOfflineTable? = null

        @Throws(SqlDatabaseException::class)
        fun initialize(database: SqlDatabase) {
            if (instance == null) {
                instance = VfOfflineTable(database)
            }
        }

        fun terminate() {
            instance = null
        }
    }

    init {
        // This runs on construction, so the table exists before any register or query, and an SQL
        // error here propagates out of the constructor.
        initializeTable()
    }

    @Throws(SqlDatabaseException::class)
    private fun initializeTable() {
        // If the database has already been collected, no schema is created and construction still
        // succeeds.
        val db = database ?: return

        db.executeUpdate("CREATE TABLE IF NOT EXISTS table_offline_manager (\n" +
                "    Id          INTEGER PRIMARY KEY,\n" +
                "    driveId     TEXT NOT NULL,\n" +
                "    documentId  TEXT NOT NULL,\n" +
                "    ticket      TEXT NOT NULL,\n" +
                "    status      INTEGER NOT NULL DEFAULT '0',\n" +
                "    unique      (documentId,driveId,ticket)\n" +
                "    )")
        db.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ticket ON table_offline_manager (ticket)")
        db.executeUpdate("CREATE INDEX IF NOT EXISTS idx_driveId ON table_offline_manager (status)")
        db.executeUpdate("CREATE INDEX IF NOT EXISTS documentId ON table_offline_manager (status)")
    }

    class Transaction(db: SqlDatabase) {
        /**
         * locked makes a repeated begin a no-op, and it makes commit or rollback a no-op unless
         * begin was called first.
         */
        private var locked = false
        private val _database: WeakReference<SqlDatabase> = WeakReference(db)
        private val database: SqlDatabase?
            get() = _database.get()

        @Throws(SqlDatabaseException::class)
        fun begin() {
            if (!locked) {
                locked = true
                database?.lock()
            }
        }

        fun commit() {
            if (locked) {
                locked = false
                database?.commit()
            }
        }

        @Throws(SqlDatabaseException::class)
        fun rollback() {
            if (locked) {
                locked = false
                database?.rollback()
            }
        }

        fun close() {
            commit()
        }

        /**
         * using runs the action and then always calls close, which commits only if begin was
         * called inside the action; the action's result is returned.
         */
        fun <T> using(action: (Transaction) -> T): T {
            try {
                return action(this)
            } finally {
                close()
            }
        }
    }

    enum class Status(val intValue: Int) {
        DOWNLOADED(0)
    }

    /**
     * Returns true only when exactly one row was inserted; using closes the statement whether the
     * insert succeeds or throws.
     */
    fun register(driveId: String, documentId: String, ticket: String, status: Status = Status.DOWNLOADED): Boolean {
        val db = database ?: return false
        val statement = db.prepareStatement(SQL_REGISTER)
        return statement.using {
            1 == it.executeUpdate(arrayOf(normalizeDriveId(driveId), documentId, ticket, status.intValue))
        }
    }

    private fun isTicketRegistered(ticket: String): Boolean {
        val db = database ?: return false
        // EXISTS yields one row holding 0 or 1, which is read as a Boolean; an empty result also
        // counts as not registered.
        val set = db.executeQuery(SQL_CHECK_REGISTERED, ticket)
        return set.using {
            if (it.next()) {
                it.getBoolean(1)
            } else {
                false
            }
        }
    }

    /**
     * Returns a fresh mutable set, so the caller can remove entries from it while comparing; the
     * set is empty if the database is gone or nothing is stored.
     */
    private fun getRegisteredTicketsInDocument(driveId: String, documentId: String): HashSet<String> {
        val set = HashSet<String>()
        val db = database ?: return set
        val rs = db.executeQuery(SQL_GET_TICKETS, normalizeDriveId(driveId), documentId)
        rs.using {
            while (it.next()) {
                val ticket = it.getString(1)
                set.add(ticket)
            }
        }
        return set
    }

    private fun unregister(driveId: String, documentId: String, ticket: String): Boolean {
        val db = database ?: return false
        val statement = db.prepareStatement(SQL_UNREGISTER)
        return statement.using {
            1 == it.executeUpdate(arrayOf(normalizeDriveId(driveId), documentId, ticket))
        }
    }

    fun updateTicketsInDocument(driveId: String, documentId: String, newSet: HashSet<String>): HashSet<String> {
        val removeSet = HashSet<String>()

        // Syncs the document's tickets with newSet; returns the tickets no longer registered by any document.
        val db = database ?: return removeSet
        Transaction(db).using {
            // After this loop, fds holds only the tickets stored for the document but absent from
            // newSet; e.g. stored {a,b} with newSet {b,c} registers c and leaves fds = {a}.
            var fds = getRegisteredTicketsInDocument(driveId, documentId)
            for (ticket in newSet) {
                if (fds.contains(ticket)) {
                    fds.remove(ticket)
                } else {
                    CmLog.debug("VfOfflineTable: register $ticket - $driveId/$documentId")
                    register(driveId, documentId, ticket)
                }
            }
            for (ticket in fds) {
                CmLog.debug("VfOfflineTable: unregister $ticket - $driveId/$documentId")
                unregister(driveId, documentId, ticket)
                // This check runs after the delete, so a ticket still held by another document
                // stays out of removeSet, while a ticket held only by this document is reported.
                if (!isTicketRegistered(ticket)) {
                    removeSet.add(ticket)
                    CmLog.debug("VfOfflineTable: $ticket will be removed from StatusDB.")
                }
            }
        }

        return removeSet
    }

    private fun normalizeDriveId(driveId: String?): String {
        // Code necessary to ensure unique(ticket,documentId,driveId) in SQLite table
        // null does not match null in this case
        return driveId ?: ""
    }

    private val FIELDS = "driveId,documentId,ticket,status"
    private val SQL_REGISTER      = "INSERT INTO table_offline_manager ($FIELDS) VALUES(?,?,?,?)"
    private val SQL_CHECK_REGISTERED = "SELECT EXISTS (SELECT 1 FROM table_offline_manager where ticket=?)"
    private val SQL_GET_TICKETS   = "SELECT ticket FROM table_offline_manager where driveId=? AND documentId=?"
    private val SQL_UNREGISTER    = "DELETE FROM table_offline_manager WHERE driveId=? AND documentId=? AND ticket=?"
}
