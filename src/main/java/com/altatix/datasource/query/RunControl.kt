package com.altatix.datasource.query

import java.sql.Statement

/**
 * Carries one running statement's state: the `Statement` it is using (once issued) and a
 * cancel flag.
 */
class RunControl(
    val connectionId: String,
) {
    @Volatile
    var statement: Statement? = null
        set(value) {
            field = value
            // A cancel that landed before the statement was registered still takes effect.
            if (cancelled && value != null) runCatching { value.cancel() }
        }

    @Volatile
    var cancelled: Boolean = false
        private set

    fun cancel() {
        // Set before reading statement, so either this or the setter sees the other and cancels.
        cancelled = true
        statement?.let { runCatching { it.cancel() } }
    }
}
