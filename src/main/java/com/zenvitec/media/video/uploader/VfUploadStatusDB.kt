package com.zenvitec.media.video.uploader

import com.zenvitec.sqldb.SqlDatabaseException
import com.zenvitec.sqldb.SqlPreparedStatement
import com.zenvitec.sqldb.SqlResultSet

/**
 * The statement is closed in finally, even when proc throws, so callers never close it themselves.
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
 * The result set is closed in finally, even when proc throws.
 */
@Throws(SqlDatabaseException::class)
internal fun <T> SqlResultSet.using(proc: (SqlResultSet) -> T): T {
    try {
        return proc(this)
    } finally {
        this.close()
    }
}
