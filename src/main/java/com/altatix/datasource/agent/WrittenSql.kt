package com.altatix.datasource.agent

import com.altatix.datasource.query.StatementKind

/** The sql-write agent's outcome for one turn. */
data class WrittenSql(
    val sql: String,
    val explanation: String,
    val kind: StatementKind?,
    val tables: List<String>,
    val looked: List<String> = emptyList(),
    val checked: Boolean = false,
    val warning: String? = null,
    val refused: String? = null,
)
