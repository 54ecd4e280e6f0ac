package com.altatix.datasource.query

/** One page of a statement's results. */
data class QueryPage(
    val id: String,
    val connection: String,
    val kind: StatementKind,
    val verb: String,
    val columns: List<ResultColumn>,
    /** The page's cells as text. */
    val rows: List<List<String?>>,
    val large: List<LargeCell>,
    /** The statement has more rows available beyond this page. */
    val more: Boolean,
    val rowsRead: Long,
    val limit: String? = null,
    /** Rows a statement changed, if it reported a count. */
    val updated: Long? = null,
    val pending: Boolean = false,
    val warning: String? = null,
    val timings: QueryTimings,
)
