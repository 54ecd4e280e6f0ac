/*
 * Offers to save a found source as a connection by returning a connect card rather than connecting
 * itself. The source id is looked up among the manager's found sources. The card carries that
 * source's connection details and the model's reason. The result ends the model's turn, so the
 * person's click decides what happens next.
 */
package com.altatix.datasource.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.string
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.WidgetResponse
import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/** Proposes saving a found source, as the connect widget, then stops. */
class ShowDatabaseConnectTool(
    private val connections: ConnectionManager,
) : AiTool {
    override val name = "show_database_connect"
    override val title = "Proposing a connection"

    override val description =
        "Put a card in the chat that saves a found source as a connection when the person clicks " +
            "it, tested first, read-only. A password found with the source is used without being shown."
    /**
     * Only source and why are required, and a missing name falls back to the source's own name.
     */
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("source", "The source's id, as database_sources gave it.")
            .addStringProperty("name", "A short name for the connection: `Shop (Docker)`.")
            .addStringProperty("why", "One sentence: why this database, from its source.")
            .required("source", "why")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // Unlike the test tool, a missing source here gives no hint.
        val id = string(args, "source") ?: throw ToolFailure("source is required.")
        val source =
            try {
                // A DataSourceException from listing the sources becomes a tool failure with its
                // message. When no source matches, the null falls through to the elvis below.
                connections.found().firstOrNull { it.id == id }
            } catch (e: DataSourceException) {
                throw ToolFailure(e.message)
            }
                ?: throw ToolFailure("There is no source `$id`.", "use an id exactly as database_sources gave it.")
        val name = string(args, "name") ?: source.name
        // The summary tells the model what was shown. The card is titled `Connect:` plus the
        // chosen name, for example `Connect: Shop (Docker)`. Its data holds only the passwordFound
        // flag, never a password.
        return ToolResult(
            summary = "The person now sees a card to connect ${source.name}.",
            title = name,
            widget =
                WidgetResponse(
                    id = Widgets.id(context),
                    type = "database_connect",
                    title = "Connect: $name",
                    data =
                        mapOf(
                            "source" to source.id,
                            "name" to name,
                            "engine" to source.engine.id,
                            "host" to source.host,
                            "port" to source.port,
                            "database" to source.database,
                            "user" to source.user,
                            "passwordFound" to source.passwordFound,
                            "from" to source.why,
                            "file" to source.file,
                            "saved" to source.saved,
                            "why" to string(args, "why"),
                        ),
                ),
            endOfTurn = "stop here: the person connects from the card, and the result comes as their next message.",
        )
    }
}
