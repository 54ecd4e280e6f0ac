package com.altatix.datasource.query

import java.sql.Connection
import java.sql.PreparedStatement

import kotlin.jvm.internal.Ref

/**
 * Best-effort cleanup: roll back and close the [connection], closing the [statement] first if it was set.
 * Returns the result of closing the connection.
 */
private fun closeStatementAndConnection(statement: Ref.ObjectRef<PreparedStatement?>, connection: Connection): Result<Unit> {
    // Each step has its own runCatching, so one failure never skips the later steps.
    runCatching { statement.element?.close() }
    runCatching { connection.rollback() }
    return runCatching { connection.close() }
}
