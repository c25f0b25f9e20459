/*
 * Persists upload jobs in table_uploading_status, one row per ticket, holding the stored video's
 * name, owner, optional server id, autoDel flag, status and date. Construction opens the database
 * file in the private data directory, vacuums it, creates the table and its indexes, and moves
 * rows left in UPLOADING or ERROR back to WAITING. It then initializes the shared VfOfflineTable
 * on the same database. getNextRecord hands out the oldest WAITING row, and callers move records
 * between statuses with updateStatusByTicket. dispose closes the database and clears the
 * VfOfflineTable instance.
 */
package com.zenvitec.media.video.uploader

import com.zenvitec.cm.CmException
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.safeDelete
import com.zenvitec.sqldb.SqlDatabase
import com.zenvitec.sqldb.SqlDatabaseException
import com.zenvitec.sqldb.SqlFactory
import com.zenvitec.sqldb.SqlPreparedStatement
import com.zenvitec.sqldb.SqlResultSet
import java.io.File
import java.util.Date

/**
 * Runs proc and closes the statement in finally, so the statement is released even when proc
 * throws; proc's result is returned unchanged.
 */
@Throws(SqlDatabaseException::class)
internal fun <T> SqlPreparedStatement.using(proc: (SqlPreparedStatement) -> T): T {
    try {
        return proc(this)
    } finally {
        this.close()
    }
}

/**
 * Uses the same pattern for result sets: the set is closed after proc returns or throws.
 */
@Throws(SqlDatabaseException::class)
internal fun <T> SqlResultSet.using(proc: (SqlResultSet) -> T): T {
    try {
        return proc(this)
    } finally {
        this.close()
    }
}

class VfUploadStatusDB {

    /**
     * intValue is the code stored in the status column; fromInt returns INVALID for any code not
     * listed, e.g. 7.
     */
    enum class Status(val intValue: Int) {
        INIT(0),
        WAITING(1),
        UPLOADING(2),
        DONE(3),
        ERROR(4),
        INVALID(-1);

        companion object {
            fun fromInt(v: Int): Status {
                for (value in Status.values()) {
                    if (v == value.intValue) {
                        return value
                    }
                }
                return INVALID
            }
        }
    }

    data class Record(
        val ticket: String,
        val name: String,
        val ownerAccount: String,
        var serverId: String?,
        var autoDel: Boolean,
        var status: Status,
        var date: Date
    ) {
        companion object {
            /**
             * Copies the file into the album storage folder, overwriting any existing file, when
             * it lives elsewhere; a file already in that folder is renamed instead. Either way the
             * stored file is named after the ticket, and the returned Record uses that ticket as
             * its name. If autoDel is false, CmException is thrown before any file is touched. A
             * null date becomes the current time.
             */
            fun createByFile(ticket: String, target: File, ownerAccount: String, serverId: String?, autoDel: Boolean, status: Status, date: Date?): Record {
                val folder = VfVideoFileManager.instance.getAlbumStorageFolder()
                val fromFolder = target.parentFile
                if (autoDel) {
                    if (folder != fromFolder) {
                        target.copyTo(File(folder, ticket), overwrite = true)
                    } else {
                        target.renameTo(File(folder,ticket))
                    }
                } else {
                    throw CmException("invalid video source state")
                }
                return Record(ticket, ticket, ownerAccount, serverId, autoDel, status, date ?: Date())
            }

            /**
             * Column positions must follow FIELDS: ticket, path, owner, serverId, autoDel, status,
             * date; the path column becomes name.
             */
            fun fromDbResult(result: SqlResultSet): Record {
                return Record(
                    ticket = result.getString(1),
                    name = result.getString(2),
                    ownerAccount = result.getString(3),
                    serverId = result.getString(4),
                    autoDel = result.getBoolean(5),
                    status = Status.fromInt(result.getInt(6)),
                    date = result.getDate(7)
                )
            }
        }

        /**
         * This is resolved against the album storage folder on every access, so it follows that
         * folder's current location rather than a path saved at insert time.
         */
        val file get() = File(VfVideoFileManager.instance.getAlbumStorageFolder(), name)

        fun isUplodableState() = isUplodableStatus(status)
        fun isWaiting() = isWaitingStatus(status)
    }


    companion object {
        private const val DB_FILENAME = ".vfmdb"
        private val databaseFile get() = File(CmUtils.getPrivateDataDirectory(), DB_FILENAME)
        val databasePath get() = databaseFile.absolutePath

        fun deleteDbFile() {
            try {
                databaseFile.safeDelete()
            } catch (exp: Throwable) {
                CmLog.error(exp)
            }
        }

        /**
         * These status sets are passed to getByStatus and changeStatus as IN-list parameters.
         */
        val SS_NOT_DONE = arrayOf<Int>(Status.INIT.intValue, Status.WAITING.intValue, Status.UPLOADING.intValue, Status.ERROR.intValue)
        /**
         * These statuses are left behind by an interrupted run; resetAbortedRecord moves them back
         * to WAITING on every prepare.
         */
        val SS_ABORTED = arrayOf<Int>(Status.UPLOADING.intValue, Status.ERROR.intValue)

        val SS_LOCAL = arrayOf<Int>(Status.INIT.intValue, Status.ERROR.intValue)

        /**
         * INIT and ERROR count as uploadable, the same codes as SS_LOCAL; WAITING is queued but
         * not uploadable, and needsToUploadStatus accepts all three.
         */
        fun isUplodableStatus(status: Status) = (status == Status.INIT || status == Status.ERROR)
        fun isWaitingStatus(status: Status) = (status == Status.WAITING)
        fun needsToUploadStatus(status: Status) = isUplodableStatus(status) || isWaitingStatus(status)
    }

    /**
     * The database object is created during construction, before init calls prepare, at the path
     * given by databasePath.
     */
    val database = SqlFactory.instance().createDatabase(databasePath)

    init {
        prepare()
    }

    fun prepare() {

        database.open()

        database.vacuum()

        database.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS table_uploading_status (
                    ticket      TEXT PRIMARY KEY,
                    path        TEXT NOT NULL,
                    owner       TEXT NOT NULL,
                    serverId    TEXT,
                    date        REAL NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    autoDel     BOOLEAN NOT NULL DEFAULT '0',
                    status      INTEGER NOT NULL DEFAULT '0'
                    )
                    """)
        database.executeUpdate("CREATE INDEX IF NOT EXISTS idx_serverId ON table_uploading_status (serverId)")
        database.executeUpdate("CREATE INDEX IF NOT EXISTS idx_status   ON table_uploading_status (status)")

        // This must follow the table creation. VfOfflineTable.initialize does nothing if an
        // instance already exists, so the next prepare binds a new one only after dispose has
        // called terminate.
        resetAbortedRecord()
        VfOfflineTable.initialize(database)

        CmLog.debug("VfUploadStatusDB.prepared.")
    }

    fun dispose() {
        database.close()
        VfOfflineTable.terminate()
        CmLog.debug("VfUploadStatusDB.disposed.")
    }

    private val SQL_INSERT = "INSERT INTO table_uploading_status (ticket, path, owner, serverId, autoDel, status, date) VALUES(?,?,?,?, ?,?,?)"
    private val FIELDS = "ticket, path, owner, serverId, autoDel, status, date"

    /**
     * Arguments are bound in SQL_INSERT column order; returns true only when exactly one row was
     * inserted, and a null date becomes the current time.
     */
    fun register(ticket: String, name: String, ownerAccount: String, serverId: String?, autoDel: Boolean, status: Status, date: Date?): Boolean {
        return database.prepareStatement(SQL_INSERT).using {
            1 == it.executeUpdate(ticket, name, ownerAccount, serverId, autoDel, status.intValue, date ?: Date())
        }
    }

    fun register(rec: Record): Boolean {
        return register(rec.ticket, rec.name, rec.ownerAccount, rec.serverId, rec.autoDel, rec.status, rec.date)
    }

    fun getNextRecord(): Record? {
        // WAITING rows are served one at a time, oldest date first; the result is null when none
        // is waiting.
        return database.executeQuery("SELECT $FIELDS FROM table_uploading_status WHERE status=? ORDER BY date ASC LIMIT ?", Status.WAITING.intValue, 1).using {
            if (it.next()) {
                Record.fromDbResult(it)
            } else
                null
        }
    }

    fun getByTicket(ticket: String): Record? {
        return database.executeQuery("SELECT $FIELDS FROM table_uploading_status WHERE ticket=?", ticket).using {
            if (it.next()) {
                Record.fromDbResult(it)
            } else
                null
        }
    }

    /**
     * A missing ticket yields INVALID rather than null, the same value that an unknown stored code
     * maps to.
     */
    fun getStatusByTicket(ticket: String): Status {
        return database.executeQuery("SELECT status FROM table_uploading_status WHERE ticket=?", ticket).using {
            if (it.next()) {
                Status.fromInt(it.getInt(1))
            } else
                Status.INVALID
        }
    }

    // appends a placeholder list " (?,?,...) " with count entries
    private fun make_IN_statement(sb : StringBuilder, count: Int) {
        if (0 < count) {
            sb.append(" (?")
            if (1 < count) {
                for (i in 1 until count) {
                    sb.append(",?")
                }
            }
            sb.append(") ")
        }
    }

    /**
     * Adds one placeholder per ticket, e.g. 3 tickets give "ticket IN (?,?,?)", and binds the
     * array in order. An empty array returns at once, because make_IN_statement appends nothing
     * for 0 and the query would end after IN.
     */
    fun getByTickets(tickets: Array<String>): List<Record> {
        val list = ArrayList<Record>(tickets.size)
        if (0 == tickets.size)
            return list

        val sb = StringBuilder("SELECT $FIELDS FROM table_uploading_status WHERE ticket IN ")
        make_IN_statement(sb, tickets.size)

        database.executeQuery(sb.toString(), *tickets).using {
            while(it.next()) {
                list.add(Record.fromDbResult(it))
            }
        }
        return list
    }

    /**
     * Uses the same IN-list approach over status codes, ordered by date ascending; e.g. SS_LOCAL
     * gives "status IN (?,?)" bound to 0 and 4.
     */
    fun getByStatus(ss: Array<Int>): List<Record> {
        val list = ArrayList<Record>(32)
        val size = ss.size
        if (0 == size)
            return list

        val sb = StringBuilder("SELECT $FIELDS FROM table_uploading_status WHERE status IN ")
        make_IN_statement(sb, ss.size)
        sb.append(" ORDER BY date ASC")

        database.executeQuery(sb.toString(), *ss).using {
            while (it.next()) {
                list.add(Record.fromDbResult(it))
            }
        }
        return list
    }

    fun updateStatusByTicket(ticket: String, status: Status): Boolean {
        return database.prepareStatement("UPDATE table_uploading_status SET status=? WHERE ticket=?").using {
            1 == it.executeUpdate(status.intValue, ticket)
        }
    }

    fun updateServerIdByTicket(ticket: String, serverId: String): Boolean {
        return database.prepareStatement("UPDATE table_uploading_status SET serverId=? WHERE ticket=?").using {
            1 == it.executeUpdate(serverId, ticket)
        }
    }

    /**
     * The target status is written into the SQL as a number, while the source statuses are bound
     * as parameters. Returns the number of rows changed, or 0 for an empty set without touching
     * the database.
     */
    fun changeStatus(toStatus: Status, ss: Array<Int>) : Int {
        val len = ss.size
        if (0 == len) return 0
        val sb = StringBuilder("UPDATE table_uploading_status SET status=${toStatus.intValue} WHERE status IN ")
        make_IN_statement(sb, len)
        return database.prepareStatement(sb.toString()).using { statement ->
            statement.executeUpdate(*ss)
        }
    }

    private fun resetAbortedRecord() {
        changeStatus(Status.WAITING, SS_ABORTED)
    }

    fun removeByTicket(ticket: String): Boolean {

        // A ticket with no row counts as already removed and returns true. Otherwise the video
        // file is deleted first, and its result is not checked before the row is deleted.
        val rec = getByTicket(ticket) ?: return true

        // remove video file
        rec.file.delete()

        // remove db record
        return database.prepareStatement("DELETE FROM table_uploading_status WHERE ticket=?").using {
            1 == it.executeUpdate(ticket)
        }
    }
}
