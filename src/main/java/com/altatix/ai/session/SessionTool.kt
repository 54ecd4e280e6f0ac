package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool the model may call. [parallel] tools run together with the other parallel calls of a turn;
 * an [ends] tool that answers ends the run.
 */
class SessionTool(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema,
    val readOnly: Boolean = false,
    val parallel: Boolean = false,
    val ends: Boolean = false,
    private val action: suspend (JsonNode) -> String,
) {
    /** The answer for [args]; a [SessionRefusal] when the tool will not do it. */
    suspend fun run(args: JsonNode): String = action(args)
}
