package com.altatix.datasource.query

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * One executed statement with its connection, cursor and paging state.
 */
internal class OpenQuery(
    val id: String,
    val connectionId: String,
    val connection: Connection,
    val statement: PreparedStatement,
    val results: ResultSet?,
    val columns: List<ResultColumn>,
    val kind: StatementKind,
    val verb: String,
    val pageSize: Int,
) {
    /** Guards use of the statement and its cursor. */
    val lock = Mutex()

    /** True for any statement that is not a plain read. */
    val write: Boolean
        get() = kind != StatementKind.READ

    @Volatile
    var onRow = false

    @Volatile
    var rowsRead: Long = 0

    @Volatile
    var updated: Long? = null

    /**
     * This is a nanoTime reading, meaningful only for measuring elapsed time, not as a clock time.
     */
    @Volatile
    var lastUsed: Long = System.nanoTime()

    @Volatile
    var expiry: Job? = null

    /**
     * Result and statement close failures are ignored. A failed commit is thrown after the
     * connection closes, but a failed rollback is not.
     */
    fun close(commit: Boolean = false) {
        expiry?.cancel()
        runCatching { results?.close() }
        runCatching { statement.close() }
        // The connection is closed whether or not the commit succeeds.
        try {
            if (commit) connection.commit() else runCatching { connection.rollback() }
        } finally {
            runCatching { connection.close() }
        }
    }
}
