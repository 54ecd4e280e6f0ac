package com.altatix.datasource.query

/**
 * A single statement as [StatementGuard] read it. [verb] is its first keyword in upper case; [parsed] is false when
 * the kind came from that word alone.
 */
data class SqlCheck(
    val sql: String,
    val kind: StatementKind,
    val verb: String,
    val parsed: Boolean,
    val warning: String?,
)
