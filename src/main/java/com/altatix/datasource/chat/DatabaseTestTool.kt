/*
 * Checks one found source on the model's request. The source id from the arguments is matched
 * among the connection manager's found sources, turned into a connection request by
 * DatabaseTools.request, and passed once to check. The outcome becomes one line for the model plus
 * a short status: either what answered or the stage that failed.
 */
package com.altatix.datasource.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.string
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/** Tries a found source, read-only, and reports what answered or the stage that failed. */
class DatabaseTestTool(
    private val connections: ConnectionManager,
) : AiTool {
    override val name = "database_test"
    override val title = "Trying a database"

    override val description =
        "Try to connect to a found source, read-only, and say what answered " +
                "(the server and its version) or the stage that failed (address, tls, login, " +
                "database, file) and why. Nothing is saved and nothing in the database changes."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("source", "The source's id, as database_sources gave it.")
            .required("source")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // A missing argument fails the call with a hint to list the sources first.
        val id =
            string(args, "source")
                ?: throw ToolFailure("source is required.", "call database_sources for the ids.")
        // Ids must match exactly, and the first match is used.
        val source =
            connections.found().firstOrNull { it.id == id }
                ?: throw ToolFailure("There is no source `$id`.", "use an id exactly as database_sources gave it.")
        val check = connections.check(ConnectionCheckRequest(DatabaseTools.request(source)))
        // On success the line reads like `Shop: connected to <server> in 12 ms as app.`, and the
        // `as` part is dropped when check reports no user.
        val line =
            if (check.ok) {
                "${source.name}: connected to ${check.server} in ${check.millis} ms" +
                    (check.user?.let { " as $it" } ?: "") + "."
            } else {
                "${source.name}: failed at ${check.stage}: ${check.message}"
            }
        // The second value is the short status: `answered`, or `failed at` followed by the stage.
        return ToolResult(line, if (check.ok) "answered" else "failed at ${check.stage}")
    }
}
