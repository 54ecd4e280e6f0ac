package com.altatix.datasource.query

/** One query to run. */
data class QueryRequest(
    val connection: String = "",
    val sql: String = "",
    val params: List<String> = emptyList(),
    val id: String? = null,
    val pageSize: Int = QueryManager.DEFAULT_PAGE,
    val timeoutSeconds: Int = QueryManager.DEFAULT_TIMEOUT_SECONDS,
    val confirmWrite: Boolean = false,
)
