/*
 * Runs IndexAdvisor against a real PostgreSQL table, ag_orders, which is rebuilt before each test,
 * with a scripted ReplayChatModel and a search function that always returns one hit at
 * src/Orders.kt:12. The advisor's event flow is collected into a list. The tests check its
 * progress and error events, the final report, and the tool results the model was sent, read back
 * from the last recorded request. The second test also covers a missing model, a model that stops
 * early, and stop cancelling a review that is under way.
 */
package com.altatix.datasource.agent

import com.altatix.ai.AiModels
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.datasource.Fixtures
import com.altatix.datasource.Fixtures.postgres
import com.altatix.stubs.ReplayChatModel
import com.altatix.stubs.ReplayChatModel.Turn
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class IndexAdvisorTest {
    @TempDir lateinit var dir: Path

    /**
     * Both tables are dropped in one statement, so the foreign key that SqlAgentTest puts on
     * ag_orders does not block the drop. Only ag_orders is recreated, with id as its primary key.
     */
    @BeforeEach
    fun tables() = Fixtures.exec(
        Fixtures.POSTGRES_URL, "DROP TABLE IF EXISTS ag_orders, ag_customers",
        "CREATE TABLE ag_orders (id serial PRIMARY KEY, customer_id int NOT NULL, total numeric)",
    )

    private val connections by lazy { Fixtures.manager(dir) }

    /**
     * The search stub ignores its query, so search_code always yields the one excerpt that the
     * default source in recommend cites.
     */
    private fun advisor(model: ReplayChatModel?) = IndexAdvisor(connections, AiModels(model), search = { _ ->
        SearchResponse(listOf(SearchHit("src/Orders.kt", 12, "select * from ag_orders where customer_id = ?")))
    })

    /**
     * columns is raw JSON spliced into the arguments. The defaults cite the search hit and give a
     * SELECT on the table, so the tests change only the field they mean to break.
     */
    private fun recommend(columns: String, source: String = "src/Orders.kt:12", query: String = "select * from public.ag_orders where customer_id = 7") =
        "recommend_index" to """{"schema":"public","table":"ag_orders","columns":$columns,"source":"$source","query":"$query","reason":"r"}"""

    @Test
    fun `records a justified index and refuses the rest`() = runBlocking {
        // The script runs in order: a recommendation made too early, alongside list_tables and
        // search_code; then inspect_indexes; then seven recommendations, of which only the first
        // is valid; then a closing text.
        val model = ReplayChatModel(listOf(
            Turn.calls(recommend("""["customer_id"]"""), "list_tables" to "{}", "search_code" to """{"query":"ag_orders"}"""),
            Turn.call("inspect_indexes", """{"schema":"public","table":"ag_orders"}"""),
            Turn.calls(
                recommend("""["customer_id"]"""), recommend("""["id"]"""), recommend("""["total","total"]"""),
                recommend("""["nope"]"""), recommend("""["customer_id"]"""), recommend("""["total"]""", source = "src/Other.kt:1"),
                recommend("""["total"]""", query = "delete from public.ag_orders"),
            ),
            Turn.text("Done."),
        ))
        // Collecting with toList runs the whole review before any assertion.
        val events = advisor(model).events(connections.postgres().id, "r1").toList()

        assertEquals(IndexReviewEvent("progress", "Starting index review…"), events.first())
        assertTrue(events.any { it.message == "Reading indexes on public.ag_orders…" })
        val report = events.last().report!!
        val ddl = "CREATE INDEX \"idx_ag_orders_customer_id\" ON \"public\".\"ag_orders\" (\"customer_id\")"
        // Of the seven later recommendations, exactly one becomes a candidate, carrying the quoted
        // DDL.
        assertEquals(listOf(listOf("customer_id"), "src/Orders.kt:12", ddl), report.candidates.map { listOf(it.columns, it.source, it.ddl) }.single())
        assertEquals(listOf(true, 1, 1), listOf(report.complete, report.tablesInspected, report.sourceExcerpts))
        // The last request holds every tool result in call order: three from the first turn, one
        // from inspect_indexes, then seven.
        val results = model.requests.last().messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // Index 0 is the first recommend_index call, refused because the table's indexes were not
        // yet inspected.
        assertEquals("Inspect this table's live indexes first.", results[0])
        assertTrue("Primary key: id" in results[3] && "ag_orders_pkey" in results[3], results[3])
        // From index 4 on, each result maps to one of the seven calls. customer_id is recorded. id
        // is refused because the primary key starts with it. A repeated column and the unknown
        // column nope get the same message. A second customer_id is a duplicate. A source that
        // search did not return is refused, and so is a DELETE.
        assertEquals(listOf(
            "Recorded $ddl", "An existing key already starts with these columns.",
            "Choose distinct columns on this table in index order.", "Choose distinct columns on this table in index order.",
            "Already recorded.", "Cite a source excerpt returned by search_code.", "Supply a single parsed SELECT.",
        ), results.drop(4))
    }

    @Test
    fun `reports an error when there is no model or it stops early, and stops`() = runBlocking {
        val id = connections.postgres().id
        // With no model, the review emits its opening progress event and then one error, with no
        // report.
        assertEquals(listOf("progress" to "Starting index review…", "error" to "Choose a model in Settings → AI to review indexes."),
            advisor(null).events(id, "r").toList().map { it.type to it.message })

        // A model that stops before listing and searching is reminded, then runs out of turns.
        val model = ReplayChatModel(listOf(Turn.text("Looks fine.")))
        // After the reminder, the replay model has no scripted turn left, and its failure becomes
        // the review's error event.
        val last = advisor(model).events(id, "r").toList().last()
        assertEquals("error" to "No turn left to answer request 2.", last.type to last.message)
        assertEquals("List the tables and search the project's code before finishing.", (model.requests[1].messages().last() as UserMessage).singleText())

        // stop ends a running review without a report; the same run can start again.
        lateinit var stopping: IndexAdvisor
        // stopping is lateinit so that the search lambda can call stop on the advisor it belongs
        // to. The lambda then suspends forever, so only the stop can end the review.
        val searchOnce = ReplayChatModel(listOf(Turn.call("search_code", """{"query":"q"}""")))
        stopping = IndexAdvisor(connections, AiModels(searchOnce), search = { stopping.stop(id, "s"); awaitCancellation() })
        val seen = mutableListOf<IndexReviewEvent>()
        // toList(seen) fills seen before the CancellationException escapes, which lets the test
        // check that only progress events came out before the stop.
        assertThrows<CancellationException> { runBlocking { stopping.events(id, "s").toList(seen) } }
        assertEquals(setOf("progress"), seen.map { it.type }.toSet())
        // A second collection under run id s runs to its end and finishes with an error event
        // instead of throwing.
        assertEquals("error", stopping.events(id, "s").toList().last().type)
    }
}
