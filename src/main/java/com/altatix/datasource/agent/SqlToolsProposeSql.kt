package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import com.altatix.datasource.query.StatementKind
import tools.jackson.databind.JsonNode

/**
 * Checks the SQL and stores it as the proposal for the person's editor; a
 * statement other than a read is refused when writes are not allowed.
 */
internal suspend fun SqlTools.proposeSql(args: JsonNode): String {
    val check = guard(ToolArgs.required(args, "sql"))
    // With writes off only READ passes; other kinds are refused before planning or storing.
    if (check.kind != StatementKind.READ && !writes) {
        throw SessionRefusal(
            resolved.profile.name +
                " is read-only: propose the SELECT that shows the rows this would change, and say so in the explanation."
        )
    }
    val plan = plan(check)
    val explanation = ToolArgs.text(args, "explanation").orEmpty()
    // This replaces any earlier proposal. The estimate flag records whether a plan came back.
    proposed = WrittenSql(
        sql = check.sql,
        explanation = explanation,
        statementKind = check.kind,
        tables = ToolArgs.list(args, "tables"),
        looked = looked.toList(),
        estimated = plan != null,
        warning = check.warning,
    )
    return "Proposed a ${check.kind.id} statement; it is in the person's editor."
}
