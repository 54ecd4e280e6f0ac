/*
 * A tool with no arguments that reads the found databases and the saved connections from the
 * ConnectionManager on every call. It returns them as one Markdown list for the model, with a
 * short count summary.
 */
package com.altatix.datasource.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.datasource.connection.ConnectionManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class DatabaseSourcesTool(private val connections: ConnectionManager) : AiTool {

    override val name = "database_sources"
    override val title = "Looking for databases"
    override val description =
        "List the databases the open folder points to: URLs and variables in its .env files, services in its compose " +
            "files, Spring's datasource settings, SQLite files, PostgreSQL and MySQL running in Docker now, and what answers " +
            "on this machine's usual ports; and the connections already saved. Names, hosts and ports; whether a password " +
            "was found, never the password."
    /**
     * An empty schema: the call ignores args.
     */
    override val parameters = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val found = connections.found()
        val saved = connections.list()
        val text = buildString {
            // The header says running containers come first, but this method does not sort, so
            // that order comes from found().
            append("Databases this folder points to, running containers first (${found.size}):\n")
            if (found.isEmpty()) append("- none\n")
            else found.forEach { append(DatabaseTools.line(it)).append('\n') }
            append("\nSaved connections (${saved.size}):\n")
            // A saved entry renders as, say, "- `a1` Shop: <engine> db:5432/shop, read-only"; with
            // an empty host, only the database name follows the engine.
            if (saved.isEmpty()) append("- none") else saved.forEach { append("- `${it.id}` ${it.name}: ${it.engine.id} ${if (it.host.isNotEmpty()) "${it.host}:${it.port}/" else ""}${it.database}${if (it.writes) ", writes allowed" else ", read-only"}\n") }
        }.trimEnd()
        return ToolResult(text, summary = "${found.size} found, ${saved.size} saved")
    }
}
