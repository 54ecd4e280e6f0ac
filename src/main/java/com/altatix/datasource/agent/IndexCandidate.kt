/*
 * Holds one suggested index on a table, with its ordered columns, supporting text and DDL.
 */
package com.altatix.datasource.agent

data class IndexCandidate(
    val schema: String,
    val table: String,
    val columns: List<String>,
    val reason: String,
    val source: String,
    val query: String,
    val ddl: String,
)
