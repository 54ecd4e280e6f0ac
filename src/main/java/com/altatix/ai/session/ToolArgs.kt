package com.altatix.ai.session

import tools.jackson.databind.JsonNode

/** Reads a tool call's arguments. */
object ToolArgs {
    /** The text of [name]; a [SessionRefusal] when it is missing or blank. */
    fun required(args: JsonNode, name: String): String =
        text(args, name) ?: throw SessionRefusal("$name is required.")

    /** The text of [name], or null when it is missing or blank. */
    fun text(args: JsonNode, name: String): String? =
        args.get(name)
            ?.takeIf { it.isString || it.isNumber || it.isBoolean }
            ?.asString()
            ?.takeIf { it.isNotBlank() }

    /** The strings of the array [name]; empty when it is missing. */
    fun list(args: JsonNode, name: String): List<String> =
        args.get(name)?.takeIf { it.isArray }?.map { it.asString() } ?: emptyList()

    /** The whole number [name], or null when it is missing or not a number. */
    fun int(args: JsonNode, name: String): Int? =
        args.get(name)
            ?.takeIf { it.isNumber || it.isString }
            ?.asIntOpt()
            ?.takeIf { it.isPresent }
            ?.asInt
}
