package com.altatix.datasource.query

import java.sql.Statement
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Runs blocking [block] off the caller thread and cancels [statement] if the coroutine is cancelled. */
internal suspend fun <T> cancellable(statement: Statement, block: () -> T): T = coroutineScope {
    // On the IO dispatcher, so await still sees cancellation while the JDBC call blocks.
    val work = async(Dispatchers.IO) { block() }
    try {
        work.await()
    } catch (cancelled: CancellationException) {
        // Cancel errors are ignored so the cancellation itself still propagates.
        runCatching { statement.cancel() }
        throw cancelled
    }
}
