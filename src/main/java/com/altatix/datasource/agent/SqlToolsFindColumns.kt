package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Find columns whose names contain any of the given words, across every schema. */
internal suspend fun SqlTools.findColumns(args: JsonNode): String {
    // Both sides are lowercased, so matching ignores case: "id" matches "Order_ID".
    val words = ToolArgs.list(args, "words").map { it.lowercase() }
    // With no words, any() is always false and every column would be dropped, so the call is
    // refused instead.
    if (words.isEmpty()) throw SessionRefusal("Give at least one word.")

    val hits =
        read { conn ->
            adapter.schemas(conn).flatMap { schema ->
                adapter.allColumns(conn, schema).flatMap { (table, columns) ->
                    columns
                        .filter { c -> words.any { it in c.name.lowercase() } }
                        .map { c -> "$schema.$table.${c.name} ${c.type}" }
                }
            }
        }

    // Logged even when nothing matched.
    looked += "Found ${hits.size} columns named like ${words.joinToString()}"
    return if (hits.isEmpty()) {
        "No column's name contains ${words.joinToString(" or ")}."
    } else {
        "${hits.size} columns:\n${hits.joinToString("\n")}"
    }
}
