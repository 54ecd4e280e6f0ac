package com.altatix.datasource.agent

/** One question to the agent: what the user asked, and optionally the current SQL and its error. */
data class SqlQuestion(
    val question: String = "",
    val sql: String? = null,
    val error: String? = null,
    val history: List<SqlTurn> = emptyList(),
    val peek: Boolean = false,
)
