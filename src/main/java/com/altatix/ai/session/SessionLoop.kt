/*
 * Drives a tool-calling conversation with a LangChain4j chat model. `run` keeps the growing
 * message list and builds each request from three parts: the system instructions, those messages
 * and freshly asked live blocks. It then calls the model on an IO thread under a timeout and
 * appends the reply. A reply without tool calls either ends the run or takes a follow-up message
 * from `unfinished`. A reply with tool calls is answered in batches, with neighbouring parallel
 * calls run together, and every result goes back into the list. A spent budget ends through
 * `wrapUp`, which asks the housekeeper model for a one-line summary. Any other exception ends as
 * "failed", while cancellation is rethrown.
 */
package com.altatix.ai.session

import com.altatix.ai.AiModels
import com.altatix.ai.configured
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * One model session: it sends the conversation to [models], runs the tools the model calls and
 * goes on until the model is done, a tool that [SessionTool.ends] answers, or the [budget] runs out.
 * [step] hears each tool call and each result.
 */
class SessionLoop(
    private val models: ChatModel,
    private val purpose: String,
    private val system: String,
    private val tools: List<SessionTool>,
    private val skills: List<SessionSkill>,
    private val budget: SessionBudget,
    private val housekeeper: AiModels,
    private val step: suspend (SessionStep) -> Unit,
) {
    /** The caller's tools, plus read_skill when there are skills to read. */
    private val offered = if (skills.isEmpty()) tools else tools + readSkill()

    /** The system text, with one line per skill. */
    private val instructions =
        if (skills.isEmpty()) {
            // With no skills, the caller's system text is sent unchanged.
            system
        } else {
            // Each skill adds a line such as "- sql: Writing queries" under one heading.
            system + "\n\nSkills; read one with read_skill when it applies:\n" +
                skills.joinToString("\n") { "- ${it.id}: ${it.description}" }
        }

    /**
     * Built once, so every request offers the same tools, read_skill included when there are
     * skills.
     */
    private val specifications = offered.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
    }

    /**
     * Runs the session from [opening]. [live] is asked each turn for context that is sent but not
     * kept; when the model stops calling tools, [unfinished] gives the next message, or null to end.
     */
    suspend fun run(
        opening: String,
        live: () -> List<LiveBlock> = { emptyList() },
        unfinished: suspend () -> String? = { null },
    ): SessionEnd {
        // Only the conversation is kept here; the system message and live context are added anew
        // to each request and never stored.
        val messages = mutableListOf<ChatMessage>(UserMessage.from(opening))
        // A monotonic mark, so changes to the system clock do not shift the wall-clock budget.
        val clock = TimeSource.Monotonic.markNow()
        var turns = 0
        try {
            while (true) {
                // `turns` counts replies and is checked before each call, so the model is called
                // at most `budget.turns` times.
                if (turns >= budget.turns) return wrapUp("turns", messages)
                // For example, with a 60000 ms wall clock and 58500 ms gone, `left` is 1500, and
                // that caps the request's timeout below.
                val left = budget.wallClock - clock.elapsedNow().inWholeMilliseconds
                if (left <= 0) return wrapUp("time", messages)
                // `live` is asked on every turn, so its blocks reflect the state at the moment of
                // sending.
                val request = request(messages, live(), turns)
                // A request cut by its own timeout or by the wall clock ends the run as out of time.
                val reply = withTimeoutOrNull(minOf(budget.requestTimeout, left)) {
                    // `runInterruptible` lets the timeout interrupt the blocking chat call on its
                    // IO thread.
                    runInterruptible(Dispatchers.IO) { models.chat(request) }
                }?.aiMessage() ?: return wrapUp("time", messages)
                // A turn counts only once a reply has arrived; a timed-out request ends the run
                // before this point.
                turns++
                messages += reply
                // With no tool calls, the model has either finished or gets the follow-up message
                // from `unfinished`.
                if (!reply.hasToolExecutionRequests()) {
                    val more = unfinished() ?: return SessionEnd("done", reply.text())
                    messages += UserMessage.from(more)
                    continue
                }
                // Every call in the reply is answered before any end is checked, so each request
                // has its result message in the list.
                val answers = answer(reply.toolExecutionRequests())
                answers.forEach { messages += it.message }
                // The run ends with the text of the first ending tool's result, in call order.
                answers.firstOrNull { it.ended }?.let { return SessionEnd("done", it.message.text()) }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that the caller's cancellation goes on up rather than turning into a
            // "failed" end.
            throw cancelled
        } catch (failure: Exception) {
            // Model errors and tool exceptions other than refusals end here, with the failure
            // kept.
            return SessionEnd("failed", null, failure)
        }
    }

    /**
     * Builds one request from the kept messages and this turn's live blocks, with the reminder of
     * remaining turns added once the reserve is reached.
     */
    private fun request(messages: List<ChatMessage>, blocks: List<LiveBlock>, turns: Int): ChatRequest {
        val now = buildString {
            // Blocks go out in ascending `order`, each as a "## title" line, its text and a blank
            // line.
            blocks.sortedBy { it.order }.forEach { appendLine("## ${it.title}").appendLine(it.text).appendLine() }
            // With 20 turns and a reserve of 15, the request at `turns` = 15 says "5 turns left".
            if (turns >= budget.reserve) append("${budget.turns - turns} turns left: finish before they run out.")
        }.trim()
        // The live text goes last, as a user message that is not kept; when there are no blocks
        // and the reserve is not yet reached it is empty and left out.
        val sent = listOf(SystemMessage.from(instructions)) + messages +
            listOfNotNull(now.takeIf { it.isNotEmpty() }?.let { UserMessage.from(it) })
        return ChatRequest.builder().messages(sent).toolSpecifications(specifications).build()
    }

    /** Runs a turn's calls in order; neighbouring parallel calls run together. */
    private suspend fun answer(calls: List<ToolExecutionRequest>): List<Answer> {
        // With parallel calls A and B, then C, then parallel D, the batches are [A, B], [C], [D].
        val batches = mutableListOf<MutableList<ToolExecutionRequest>>()
        calls.forEach { call ->
            val last = batches.lastOrNull()
            // A call joins the last batch only when both it and that batch's first call are
            // parallel, so a non-parallel call always stands alone.
            if (last != null && parallel(call) && parallel(last.first())) last += call else batches += mutableListOf(call)
        }
        return batches.flatMap { batch ->
            if (batch.size == 1) {
                listOf(answer(batch.single()))
            } else {
                // `awaitAll` keeps the results in call order; `coroutineScope` waits for every
                // call, and one failure cancels the others and is thrown.
                coroutineScope { batch.map { async { answer(it) } }.awaitAll() }
            }
        }
    }

    /**
     * A name with no matching tool counts as not parallel.
     */
    private fun parallel(call: ToolExecutionRequest) = offered.firstOrNull { it.name == call.name() }?.parallel == true

    /** One call's result; a refusal becomes the result text. */
    private suspend fun answer(call: ToolExecutionRequest): Answer {
        // The step hears the call before the tool runs, with empty text when the call has no
        // arguments.
        step(SessionStep("call", call.name(), call.arguments().orEmpty()))
        val tool = offered.firstOrNull { it.name == call.name() }
        var ended = false
        val text = try {
            // An unknown tool name becomes a refusal, so the model reads the reason as the result.
            if (tool == null) throw SessionRefusal("There is no tool named ${call.name()}.")
            // `ended` is set only when the tool returns normally, so a refusing `ends` tool does
            // not end the run.
            tool.run(arguments(call)).also { ended = tool.ends }
        } catch (refusal: SessionRefusal) {
            // Only refusals are caught; other exceptions reach `run` and end it as "failed".
            refusal.message
        }
        step(SessionStep("result", call.name(), text))
        return Answer(ToolExecutionResultMessage.from(call, text), ended)
    }

    private fun arguments(call: ToolExecutionRequest): JsonNode =
        try {
            // Null or blank arguments are read as an empty object.
            JSON.readTree(call.arguments()?.takeIf { it.isNotBlank() } ?: "{}")
        } catch (bad: JacksonException) {
            // Malformed JSON goes back to the model as a refusal instead of failing the run.
            throw SessionRefusal("The arguments are not valid JSON.")
        }

    /**
     * read_skill is read-only and parallel, so several reads in one reply run together.
     */
    private fun readSkill() = SessionTool(
        name = "read_skill",
        description = "Read one of the skills listed in your instructions, by its id.",
        parameters = JsonObjectSchema.builder().addStringProperty("id", "The skill's id.").required("id").build(),
        readOnly = true,
        parallel = true,
    ) { args ->
        val id = ToolArgs.required(args, "id")
        // An unknown id is refused with the list of valid ids.
        skills.firstOrNull { it.id == id }?.content
            ?: throw SessionRefusal("There is no skill $id. Skills: ${skills.joinToString { it.id }}.")
    }

    /** The end for a spent budget, with the housekeeper's one-line summary of the transcript. */
    private suspend fun wrapUp(reason: String, messages: List<ChatMessage>) = SessionEnd(reason, summary(messages))

    /**
     * Gives null when the housekeeper has no model, the request times out, the call fails, or the
     * reply has no non-blank line.
     */
    private suspend fun summary(messages: List<ChatMessage>): String? =
        try {
            // The `AiFailure` thrown when no model is set up is caught below and makes the summary
            // null.
            val model = housekeeper.configured()
            val request = ChatRequest.builder()
                .messages(
                    SystemMessage.from(
                        "This $purpose session stopped before it finished. In one plain line, say what it found and what was left.",
                    ),
                    UserMessage.from(transcript(messages)),
                )
                .build()
            // Only the first non-blank line of the reply is kept, trimmed.
            withTimeoutOrNull(budget.requestTimeout) { runInterruptible(Dispatchers.IO) { model.chat(request) } }
                ?.aiMessage()?.text()
                ?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown here too, while any other failure only loses the summary.
            throw cancelled
        } catch (failure: Exception) {
            null
        }

    /**
     * Flattens the messages for the housekeeper; a model message with text and a call reads like
     * "Model: Looking. list_tables({})", and missing text is dropped.
     */
    private fun transcript(messages: List<ChatMessage>): String = messages.joinToString("\n") { message ->
        when (message) {
            is UserMessage -> "User: ${message.singleText()}"
            is AiMessage -> "Model: " + listOfNotNull(
                message.text(),
                message.toolExecutionRequests().joinToString { "${it.name()}(${it.arguments()})" }.takeIf { it.isNotEmpty() },
            ).joinToString(" ")
            is ToolExecutionResultMessage -> "${message.toolName()}: ${message.text()}"
            else -> message.toString()
        }
    }

    /**
     * Pairs a call's result message with whether its tool ends the run.
     */
    private class Answer(val message: ToolExecutionResultMessage, val ended: Boolean)

    private companion object {
        /**
         * One mapper, shared by every session, for reading arguments.
         */
        val JSON: JsonMapper = JsonMapper.builder().build()
    }
}
