/*
 * Drives SessionLoop with a ReplayChatModel that answers with scripted turns and records every
 * request it gets, so each test checks both the SessionEnd that run returns and the messages the
 * loop sent back. The loop helper builds a loop with a fixed system prompt and a step callback
 * that appends each SessionStep to a list the caller may pass in. The tests cover a refusing tool,
 * the unfinished reminder hook, a tool marked ends, and running out of turns, where a second
 * model, the housekeeper, writes the summary.
 */
package com.altatix.ai.session

import com.altatix.ai.AiModels
import com.altatix.stubs.ReplayChatModel
import com.altatix.stubs.ReplayChatModel.Turn
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionLoopTest {
    /**
     * The default budget is loose: the first three tests end with reason "done" within two
     * requests, and only the last test passes a tighter budget.
     */
    private val budget = SessionBudget(turns = 5, reserve = 5, wallClock = 10_000, requestTimeout = 5_000)
    /**
     * The tools here share this schema, whose one string property is named sql; the propose tool
     * reads that name through ToolArgs.required.
     */
    private val schema = JsonObjectSchema.builder().addStringProperty("sql").build()

    /**
     * steps defaults to a fresh list, so a test passes its own list only when it checks the
     * recorded steps.
     */
    private fun loop(
        model: ReplayChatModel,
        tools: List<SessionTool>,
        steps: MutableList<SessionStep> = mutableListOf(),
        budget: SessionBudget = this.budget,
        housekeeper: AiModels = AiModels(),
    ) = SessionLoop(model, "test", "Be brief.", tools, emptyList(), budget, housekeeper) { steps += it }

    @Test
    fun `a refusal becomes the result and the model goes on`() = runBlocking {
        val model = ReplayChatModel(listOf(Turn.call("check", """{"sql":"select"}"""), Turn.text("Gave up.")))
        // The tool throws SessionRefusal instead of returning text. The assertions below show that
        // its message becomes the tool result and the run goes on.
        val check = SessionTool("check", "Check.", schema) { throw SessionRefusal("No such table.") }
        val steps = mutableListOf<SessionStep>()

        val end = loop(model, listOf(check), steps).run("Check it.")

        assertEquals("done", end.reason)
        assertEquals("Gave up.", end.summary)
        // requests[1] is the request sent after the tool call, and it holds exactly one tool
        // result, which carries the refusal text.
        val result = model.requests[1].messages().filterIsInstance<ToolExecutionResultMessage>().single()
        assertEquals("No such table.", result.text())
        // Each tool use records two steps in order: the call with its raw JSON arguments, then the
        // result text.
        assertEquals(listOf(SessionStep("call", "check", """{"sql":"select"}"""), SessionStep("result", "check", "No such table.")), steps)
    }

    @Test
    fun `unfinished text is sent, and null ends with the reply as summary`() = runBlocking {
        val model = ReplayChatModel(listOf(Turn.text("Done?"), Turn.text("Done.")))
        // removeFirst runs each time the model ends a turn with plain text. The first non-null
        // string is sent to the model as a user message and the loop goes on; the null lets the
        // run end with "Done." as its summary.
        val reminders = ArrayDeque(listOf("Propose first.", null))

        val end = loop(model, emptyList()).run("Go.", unfinished = { reminders.removeFirst() })

        assertEquals(SessionEnd("done", "Done."), end)
        val last = model.requests[1].messages().last() as UserMessage
        assertEquals("Propose first.", last.singleText())
    }

    @Test
    fun `a tool that ends ends the run only when it answered`() = runBlocking {
        // The first call has empty arguments, so ToolArgs.required fails with "sql is required."
        // and the run goes on. The second call supplies sql, and since propose has ends set, the
        // run stops after two requests.
        val model = ReplayChatModel(listOf(Turn.call("propose", "{}"), Turn.call("propose", """{"sql":"select 1"}""")))
        val propose = SessionTool("propose", "Propose.", schema, ends = true) { args -> "Proposed ${ToolArgs.required(args, "sql")}" }

        val end = loop(model, listOf(propose)).run("Go.")

        assertEquals("done", end.reason)
        assertEquals(2, model.requests.size)
        val refused = model.requests[1].messages().filterIsInstance<ToolExecutionResultMessage>().single()
        assertEquals("sql is required.", refused.text())
    }

    @Test
    fun `running out of turns ends with the housekeeper's summary`() = runBlocking {
        // The third turn is never requested, because the two-turn budget runs out first.
        val model = ReplayChatModel(listOf(Turn.call("look", "{}"), Turn.call("look", "{}"), Turn.text("Never asked.")))
        // Only the first line of the housekeeper's reply becomes the summary, as the assertion
        // below shows.
        val housekeeper = ReplayChatModel(listOf(Turn.text("Looked twice, proposed nothing.\nMore.")))
        val look = SessionTool("look", "Look.", schema) { "Nothing here." }
        val tight = SessionBudget(turns = 2, reserve = 1, wallClock = 10_000, requestTimeout = 5_000)

        val end = loop(model, listOf(look), budget = tight, housekeeper = AiModels(housekeeper)).run("Look.")

        assertEquals(SessionEnd("turns", "Looked twice, proposed nothing."), end)
        assertEquals(2, model.requests.size)
        // The second request ends with a user message that tells the model it has 1 turn left.
        assertTrue((model.requests[1].messages().last() as UserMessage).singleText().contains("1 turns left"))
    }
}
