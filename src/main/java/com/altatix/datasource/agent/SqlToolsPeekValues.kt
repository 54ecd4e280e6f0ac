package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/**
 * Shows the most common distinct values of one column, grouped and counted,
 * up to 30 of them.
 */
internal suspend fun SqlTools.peekValues(args: JsonNode): String {
    val (schema, table) = locate(ToolArgs.required(args, "table"))
    val column = ToolArgs.required(args, "column")

    val columns = read { conn -> adapter.columns(conn, schema, table) }
    val known = columns.firstOrNull { it.name.equals(column, ignoreCase = true) }
        ?: throw SessionRefusal("$schema.$table has no column $column.")
    val from = adapter.qualified(schema, table)
    // The SQL uses the quoted stored column name, never the caller's text, so only an existing
    // column reaches the query.
    val col = adapter.quote(known.name)

    // One row beyond the 30 shown is fetched, so more than 30 rows means more distinct values
    // exist.
    val rows = read { conn ->
        rows(
            conn,
            "SELECT $col, count(*) FROM $from GROUP BY $col ORDER BY count(*) DESC LIMIT 31",
            31,
        )
    }
    looked += "Peeked at $schema.$table.${known.name}"
    val shown = rows.take(30)
    return buildString {
        val header = if (rows.size > 30) "More than 30 distinct values; the 30 most common"
        else "${rows.size} distinct values"
        appendLine("$header of $schema.$table.${known.name}, with counts:")
        // A null group value prints as NULL.
        shown.forEach { appendLine("${it[0] as String? ?: "NULL"} — ${it[1]}") }
    }.trimEnd()
}
