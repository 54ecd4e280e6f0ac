package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.atomic.AtomicLong
import tools.jackson.databind.JsonNode

/** A chat tool: what the model sees of it, and the call. */
interface AiTool : AgentTool {
    /** What the chat shows while it runs. */
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** The chat turn a tool is called in. */
data class ToolContext(val chat: String, val turn: Int = 0)

/**
 * A tool's answer: [text] for the model, [summary] and [title] for the chat, an optional card, and
 * [endOfTurn] when the turn stops here (the reason, for the model).
 */
data class ToolResult(
    val text: String = "",
    val summary: String? = null,
    val title: String? = null,
    val widget: WidgetResponse? = null,
    val endOfTurn: String? = null,
)

/** A call the tool refuses: [message] and a [hint] at what to do instead, both for the model. */
class ToolFailure(override val message: String, val hint: String? = null) : Exception(message)

/** The text of argument [name], or null when it is missing or blank. */
fun string(args: JsonNode, name: String): String? =
    args.get(name)?.takeIf { it.isValueNode }?.asString()?.trim()?.takeIf { it.isNotEmpty() }

/** Ids for the cards a chat shows. */
object Widgets {
    private val next = AtomicLong()

    /** A new card id in [context]'s turn. */
    fun id(context: ToolContext): String = "${context.chat}-${context.turn}-${next.incrementAndGet()}"
}
