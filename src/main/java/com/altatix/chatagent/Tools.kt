/*
 * Defines two chat tools. request_skills returns the joined content of the skills it is asked for.
 * show_choices builds a choices card and ends the turn, so the person's click arrives as their
 * next message. Both refuse bad arguments with a `ToolFailure` whose hint points the model at
 * valid input.
 */
package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Gives the model the content of the skills it names. */
class RequestSkillsTool(private val skills: List<SessionSkill>) : AiTool {
    override val name = "request_skills"
    override val title = "Reading skills"
    /**
     * The description names every skill with its description, so the model can choose without a
     * separate listing.
     */
    override val description =
        "Read skills by id: " + skills.joinToString("; ") { "${it.id} (${it.description})" } + "."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addProperty("ids", JsonArraySchema.builder().items(JsonStringSchema()).description("Skill ids.").build())
            .required("ids")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing "ids" gives an empty list, which is refused below.
        val ids = args.path("ids").map { it.asString() }
        val unknown = ids.filter { id -> skills.none { it.id == id } }
        // One unknown id refuses the whole call: ["a", "x"] with no skill x gives "No skill x."
        // and the list of valid ids.
        if (ids.isEmpty() || unknown.isNotEmpty()) {
            throw ToolFailure("No skill ${unknown.joinToString()}.", "choose from ${skills.joinToString { it.id }}.")
        }
        // Content follows the order of the skill list, not the order asked, and a repeated id
        // appears once; the summary lists the ids as given.
        return ToolResult(skills.filter { it.id in ids }.joinToString("\n\n") { it.content }, summary = ids.joinToString())
    }
}

/** A card of choices for the person; the turn ends, and their pick comes as the next message. */
class ShowChoicesTool : AiTool {
    override val name = "show_choices"
    override val title = "Offering choices"
    override val description = "Show the person a few choices to click, then stop: their pick is their next message."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("question", "What the person chooses.")
            .addProperty("choices", JsonArraySchema.builder().items(JsonStringSchema()).description("Short choices.").build())
            .required("question", "choices")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val question = string(args, "question") ?: throw ToolFailure("question is required.")
        // Blank choices are dropped first, so ["", " "] is refused as having none.
        val choices = args.path("choices").map { it.asString() }.filter { it.isNotBlank() }
        if (choices.isEmpty()) throw ToolFailure("Give at least one choice.")
        // No text goes to the model; the card's id comes from `Widgets.id` and is new for each
        // call.
        return ToolResult(
            summary = question,
            title = question,
            widget = WidgetResponse(Widgets.id(context), "choices", question, mapOf("choices" to choices)),
            endOfTurn = "stop here: the person's choice comes as their next message.",
        )
    }
}
