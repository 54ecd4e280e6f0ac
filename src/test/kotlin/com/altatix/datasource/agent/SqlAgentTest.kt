/*
 * Runs SqlAgent against a live PostgreSQL schema, ag_customers and ag_orders with a foreign key
 * between them, rebuilt before each test, while a ReplayChatModel scripts the tool calls. write
 * returns the final checked statement; ask hands each SqlAgentEvent to a callback, which the tests
 * gather into a list. results reads the tool outputs from the last request the model received.
 * propose builds a propose_sql call whose tables list always names public.ag_orders. The last test
 * runs SchemaDigest.select by itself, with no database.
 */
package com.altatix.datasource.agent

import com.altatix.ai.AiModels
import com.altatix.datasource.Fixtures
import com.altatix.datasource.Fixtures.postgres
import com.altatix.datasource.Fixtures.refused
import com.altatix.datasource.query.StatementKind
import com.altatix.stubs.ReplayChatModel
import com.altatix.stubs.ReplayChatModel.Turn
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SqlAgentTest {
    @TempDir lateinit var dir: Path

    /**
     * This join is the read-only answer that each scripted model finally proposes and that both
     * write and ask accept.
     */
    private val join = "select c.name, count(*) from public.ag_customers c join public.ag_orders o on o.customer_id = c.id group by c.name"

    @BeforeEach
    fun tables() = Fixtures.exec(
        Fixtures.POSTGRES_URL, "DROP TABLE IF EXISTS ag_orders, ag_customers",
        "CREATE TABLE ag_customers (id serial PRIMARY KEY, name text NOT NULL)",
        "CREATE TABLE ag_orders (id serial PRIMARY KEY, customer_id int NOT NULL REFERENCES ag_customers, total numeric)",
    )

    private fun results(model: ReplayChatModel) =
        model.requests.last().messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }

    /**
     * sql is spliced into the JSON unescaped, so the statements passed in contain no double
     * quotes.
     */
    private fun propose(sql: String) = Turn.call("propose_sql", """{"sql":"$sql","explanation":"x","tables":["public.ag_orders"]}""")

    @Test
    fun `writes a statement checked against the real schema`() = runBlocking {
        val connections = Fixtures.manager(dir)
        val id = connections.postgres().id
        // Four turns: list tables by name words, describe ag_orders, propose a statement naming a
        // missing column, then propose the join.
        val model = ReplayChatModel(listOf(
            Turn.call("list_tables", """{"words":["ag_c","ag_o"]}"""),
            Turn.call("describe_table", """{"table":"public.ag_orders"}"""),
            propose("select nope from public.ag_orders"),
            propose(join),
        ))
        val written = SqlAgent(connections, AiModels(model)).write(id, SqlQuestion("orders per customer"))

        // The second message of the first request carries the opening context: a server banner and
        // a digest line for ag_orders that shows its foreign key as an arrow.
        val opening = (model.requests[0].messages()[1] as UserMessage).singleText()
        assertTrue(opening.startsWith("Server: PostgreSQL ") && "public.ag_orders: id serial PK, customer_id int4 NOT NULL → public.ag_customers.id" in opening, opening)
        // The last request holds the results of the first three calls. The accepted join gets no
        // further request, so its result is not here.
        val (listed, described, rejected) = results(model)
        assertTrue("public.ag_customers" in listed && "public.ag_orders" in listed, listed)
        assertTrue("customer_id int4 NOT NULL → public.ag_customers.id" in described, described)
        // The rejected proposal's result quotes the database's own error, which names the missing
        // column nope.
        assertTrue(rejected.startsWith("The database rejected it:") && "nope" in rejected, rejected)
        assertEquals(listOf(join, StatementKind.READ, listOf("public.ag_orders"), true), listOf(written.sql, written.kind, written.tables, written.checked))
        // looked records each lookup in order, starting with the listing and ending with the
        // description.
        assertEquals("Described public.ag_orders", written.looked.last())
        assertTrue(written.looked.first().startsWith("Listed "))
    }

    @Test
    fun `ask refuses writes on a read-only profile and reports failures`() = runBlocking<Unit> {
        val connections = Fixtures.manager(dir)
        val id = connections.postgres().id
        // ask collects every event handed to the callback, so the assertions can check both their
        // order and their kinds.
        suspend fun ask(model: ReplayChatModel?, question: String = "raise totals") =
            mutableListOf<SqlAgentEvent>().also { events ->
                SqlAgent(connections, AiModels(model)).ask(id, SqlQuestion(question)) { events += it }
            }

        // postgres() defaults to writes = false, so the UPDATE is refused with a hint to propose a
        // SELECT, and the model's next turn proposes the join.
        val model = ReplayChatModel(listOf(propose("update public.ag_orders set total = 0"), propose(join)))
        val events = ask(model)
        // Each of the four tool steps shows up as a step event, followed by a single answer event.
        assertEquals(listOf("step", "step", "step", "step", "answer"), events.map { it.type })
        assertTrue(results(model)[0].startsWith("pg is read-only: propose the SELECT"), results(model)[0])
        assertEquals(join, events.last().answer!!.sql)

        // The model stops without proposing: reminded once, then it fails.
        val silent = ReplayChatModel(listOf(Turn.text("No idea.")))
        // The silent model gets one reminder to call propose_sql, has no turn left for it, and ask
        // emits just one error event with code DATABASE_AGENT.
        assertEquals("DATABASE_AGENT", ask(silent).single().code)
        assertTrue(silent.requests[1].messages().any { it is UserMessage && it.singleText().startsWith("Call propose_sql") })

        val update = ReplayChatModel(listOf(propose("update public.ag_orders set total = 0")))
        // A second profile with writes = true accepts the same UPDATE through write and classes it
        // as WRITE.
        assertEquals(StatementKind.WRITE, SqlAgent(connections, AiModels(update)).write(connections.postgres(writes = true).id, SqlQuestion("q")).kind)
        assertEquals(listOf("error" to "AI_OFF"), ask(null).map { it.type to it.code })
        // A question made only of whitespace fails write with status 400 and code
        // DATABASE_REQUEST.
        refused(400, "DATABASE_REQUEST") { runBlocking { SqlAgent(connections, AiModels(model)).write(id, SqlQuestion("  ")) } }
    }

    @Test
    fun `the digest describes the tables the question and its SQL name`() {
        // t builds a bare table in schema public with no columns, since select works on table
        // names here.
        fun t(name: String) = SchemaTable("public", name, "table", emptyList())
        // described limits the tables given in full to two; named limits the tables listed by name
        // only to one.
        val digest = SchemaDigest(described = 2, named = 1)
        val tables = listOf("invoices", "products", "order_items", "orders", "customers").map(::t)

        // "weather" matches no table name, so select keeps the two tables it was given in full,
        // names none, and reports 0.
        assertEquals(SchemaDigest.Selection(tables.take(2), emptyList(), 0), digest.select("weather", null, tables.take(2)))
        val byQuestion = digest.select("Orders per customer", null, tables)
        // "Orders per customer" matches customers and orders, which fill both full slots.
        // order_items also matches and takes the one named slot, and the count is 2.
        assertEquals(SchemaDigest.Selection(listOf(t("customers"), t("orders")), listOf(t("order_items")), 2), byQuestion)
        // Name words in the SQL weigh twice those in the question.
        assertEquals(listOf(t("orders"), t("order_items")), digest.select("invoices", "select * from order_items", tables).full)
    }
}
