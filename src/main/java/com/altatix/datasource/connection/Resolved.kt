package com.altatix.datasource.connection

import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.EngineAdapter
import com.altatix.datasource.engine.SqlAdapter
import com.altatix.datasource.engine.sql

/** A connection resolved for query use: its profile, target, and adapter. */
data class Resolved(
    val profile: ConnectionProfile,
    val target: ConnectionTarget,
    val adapter: EngineAdapter
) {
    /**
     * A getter, not a stored field: it calls adapter.sql() again on every read instead of caching
     * the result.
     */
    val sql: SqlAdapter get() = adapter.sql()
}
