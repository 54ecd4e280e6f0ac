package com.altatix.datasource.agent

import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/**
 * Check a statement and show its plan.
 *
 * A statement that changes the schema has no plan, so only the parser's
 * reading of it is reported.
 */
internal suspend fun SqlTools.checkSql(args: JsonNode): String {
    val sql = ToolArgs.required(args, "sql")
    val kind = guard(sql)
    // plan gets the kind that guard returns, so guard runs first; a null plan marks a schema
    // change.
    val plan = plan(kind)
    looked += "Checked a ${kind.verb}"

    return buildString {
        // The note is added only when the guard gave a warning; otherwise the line ends after the
        // verb.
        append("Valid ${kind.kind.id} statement (${kind.verb}).${kind.warning?.let { " Note: $it" }.orEmpty()}\n")
        if (plan == null) {
            append("A schema change cannot be planned; the parser read it.")
        } else {
            append("Plan:\n$plan")
        }
    }.trimEnd()
}
