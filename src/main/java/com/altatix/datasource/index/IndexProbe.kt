package com.altatix.datasource.index

// Everything a dialect needs to ask "what did this query read against this table": the table, its probed
// columns, and the bound probe statement.
data class IndexProbe(val schema: String, val table: String, val columns: List<String>, val query: String)
