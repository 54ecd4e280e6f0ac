package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.datasource.query.StatementKind
import tools.jackson.databind.JsonNode

/**
 * Runs a read and returns a short text result for the model. Only reads
 * are allowed; any other statement is refused with a [SessionRefusal].
 */
suspend fun runReadText(tools: SqlTools, args: JsonNode): String {
    val check = tools.guard(ToolArgs.required(args, "sql"))
    // The refusal comes before tools.read, so no statement runs.
    if (check.kind != StatementKind.READ) {
        throw SessionRefusal("run_read runs reads only. Check a write with check_sql, then propose it.")
    }
    val (columns, rows, more) = tools.read { c ->
        c.prepareStatement(check.sql).use { s ->
            s.queryTimeout = 15
            // Fetch up to 21: the extra row tells whether there are more than 20.
            s.maxRows = 21
            s.executeQuery().use { rs ->
                val names = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                // Read at most 21 rows and show the first 20.
                val all = tools.table(rs, 21)
                Triple(names, all.take(20), all.size > 20)
            }
        }
    }
    // rows never exceeds 20, so "20+" marks a result that was cut off.
    tools.looked.add("Ran a read (${rows.size}${if (more) "+" else ""} rows)")

    val out = StringBuilder()
    // With more set, 20 rows print as "20 or more rows; the first 20."; otherwise e.g. "7 rows.".
    out.append("${rows.size}${if (more) " or more" else ""} rows${if (more) "; the first 20" else ""}.").append('\n')
    out.append(columns.joinToString(" | ")).append('\n')
    // A null cell prints as NULL.
    rows.forEach { row -> out.append(row.joinToString(" | ") { it ?: "NULL" }).append('\n') }
    // Drops the last newline.
    return out.toString().trimEnd()
}
