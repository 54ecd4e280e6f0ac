package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.ToolArgs
import tools.jackson.databind.JsonNode

/** Lists tables, optionally in one schema and filtered by words, 300 to a page. */
internal suspend fun SqlTools.listTables(args: JsonNode): String {
    val schema = ToolArgs.text(args, "schema")
    // Words are lowercased once and compared with lowercased names, so matching ignores case; a
    // name matching any word is kept.
    val words = ToolArgs.list(args, "words").map { it.lowercase() }
    // A page below 1 becomes 1; a page past the end lists no names but still reports the count.
    val page = (ToolArgs.int(args, "page") ?: 1).coerceAtLeast(1)

    val names = read { conn ->
        val schemas = adapter.schemas(conn).filter { schema == null || it.equals(schema, ignoreCase = true) }
        if (schemas.isEmpty()) {
            // This also refuses when no schema was asked for but none exist.
            throw SessionRefusal("There is no schema \"$schema\". Schemas: ${adapter.schemas(conn).joinToString()}.")
        }
        schemas.flatMap { s ->
            adapter.tables(conn, s).map { "$s.${it.name}" + if (it.kind == "view") " (view)" else "" }
        }
    }.filter { name -> words.isEmpty() || words.any { name.lowercase().contains(it) } }

    // Ceiling division keeps an empty list at one page: 0 names give 1 page, 300 give 1, 301 give
    // 2.
    val pages = maxOf(1, (names.size + 300 - 1) / 300)
    val shown = names.drop((page - 1) * 300).take(300)
    val matching = if (words.isNotEmpty()) " matching " + words.joinToString() else ""
    looked += "Listed ${names.size} tables$matching"
    return buildString {
        append("${names.size} tables$matching; page $page of $pages.").appendLine()
        shown.forEach { appendLine(it) }
        if (page < pages) append("More on page ${page + 1}.")
    }.trimEnd()
}
