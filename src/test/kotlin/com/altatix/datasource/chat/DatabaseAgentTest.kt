/*
 * Calls DatabaseAgent's tools by name with JSON arguments, as a chat would, against a
 * ConnectionManager whose database root is a temporary folder. The first test writes a .env
 * holding two PostgreSQL URLs, one for the local server and one on another port that the test
 * expects to fail. It then checks that both are found, that they test as connected or failed, and
 * that a source becomes a connect card. The second test checks the messages and hints for an
 * unknown source or skill id.
 */
package com.altatix.datasource.chat

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.datasource.Fixtures
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper

class DatabaseAgentTest {
    @TempDir lateinit var dir: Path
    @TempDir lateinit var root: Path

    private val json = JsonMapper.builder().build()

    /**
     * Tool calls suspend, so each one runs inside runBlocking with a fixed ToolContext.
     */
    private fun call(agent: DatabaseAgent, tool: String, args: String = "{}") =
        runBlocking { agent.tools[tool]!!.call(json.readTree(args), ToolContext("t")) }

    @Test
    fun `finds, tests and proposes a source from the folder`() {
        root.resolve(".env").writeText("DATABASE_URL=postgres://postgres@localhost:5432/test\nOLD_URL=postgres://postgres@localhost:5499/old\n")
        val agent = DatabaseAgent(Fixtures.manager(dir, root))

        val sources = call(agent, "database_sources").text
        // at pulls the backticked source id out of the listing line for the given port, failing
        // the test if no line matches.
        fun at(port: Int) = Regex("`(\\w+)` postgresql [^\n]* at localhost:$port").find(sources)!!.groupValues[1]
        val source = at(5432)
        // The listing names the .env key each source came from, and it shows no saved connections,
        // because the store in dir starts out empty.
        assertTrue("DATABASE_URL in .env" in sources && "Saved connections (0):\n- none" in sources, sources)
        assertTrue(call(agent, "database_test", """{"source":"$source"}""").text.contains(": connected to PostgreSQL "))
        assertEquals("failed at address", call(agent, "database_test", """{"source":"${at(5499)}"}""").summary)

        val card = call(agent, "show_database_connect", """{"source":"$source","name":"Shop","why":"in .env"}""")
        // The card's widget carries the source id and the port as a number, and its title uses the
        // given name.
        assertEquals(listOf("database_connect", "Connect: Shop", source, 5432), card.widget!!.let { listOf(it.type, it.title, it.data["source"], it.data["port"]) })
        // Both show tools in this test return an endOfTurn along with their widget.
        assertTrue(card.endOfTurn != null)
        assertEquals(DatabaseSkills.SETUP.content, call(agent, "request_skills", """{"ids":["setup"]}""").text)
        val choices = call(agent, "show_choices", """{"question":"Which?","choices":["a","b"]}""")
        assertEquals(listOf("choices", mapOf("choices" to listOf("a", "b"))), listOf(choices.widget!!.type, choices.widget!!.data))
        assertTrue(choices.endOfTurn != null)
    }

    @Test
    fun `an unknown source or skill fails with its hint`() {
        val agent = DatabaseAgent(Fixtures.manager(dir, root))
        // Both tools reject the unknown source with the same message and hint. The extra why field
        // is needed only by show_database_connect.
        for (tool in listOf("database_test", "show_database_connect")) {
            val failure = assertThrows<ToolFailure> { call(agent, tool, """{"source":"feed","why":"x"}""") }
            assertEquals("There is no source `feed`." to "use an id exactly as database_sources gave it.", failure.message to failure.hint)
        }
        // The hint for an unknown skill lists the valid ids, setup and trouble.
        assertEquals("choose from setup, trouble.", assertThrows<ToolFailure> { call(agent, "request_skills", """{"ids":["x"]}""") }.hint)
    }
}
