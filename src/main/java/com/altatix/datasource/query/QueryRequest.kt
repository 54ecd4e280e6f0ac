package com.altatix.datasource.query

/** One query to run. */
data class QueryRequest(
    val connection: String = "",
    val sql: String = "",
    val params: List<String> = emptyList(),
    val id: String? = null,
    val pageSize: Int = 200,
    val timeoutSeconds: Int = 30,
    val confirmWrite: Boolean = false,
)
