package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Describe one table - its columns. */
internal suspend fun SqlTools.describeTable(args: JsonNode): String {
    val qualified = ToolArgs.required(args, "table")
    val (schema, table) = locate(qualified)
    val columns = read { adapter.columns(it, schema, table) }
    // A table this account cannot see also returns no columns, so both cases are refused the same
    // way.
    if (columns.isEmpty()) {
        throw SessionRefusal("$schema.$table has no columns this account can see.")
    }
    // Logged only after the columns were found, so a refused table is never recorded.
    looked += "Described $schema.$table"
    return buildString {
        append("$schema.$table: ${columns.size} columns.\n")
        append(columns.joinToString("\n") { c -> line(c) })
    }
}
