/*
 * Defines the database chat agent. Its tools are the database tools built on the shared
 * ConnectionManager, plus a choices card and a skill-request tool. The same DatabaseSkills list
 * backs both its skills and that request tool. Each turn begins with the setup skill, and card
 * tools count as actions.
 */
package com.altatix.datasource.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.Agent
import com.altatix.chatagent.RequestSkillsTool
import com.altatix.chatagent.ShowChoicesTool
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.getKind
import com.altatix.datasource.connection.ConnectionManager

/**
 * The database agent: it finds the databases the open folder uses and proposes connecting one.
 */
class DatabaseAgent(connections: ConnectionManager) : Agent {

    override val id = ID
    /**
     * RequestSkillsTool receives DatabaseSkills.ALL, the same list as skills below, so a skill
     * added there becomes both available and requestable.
     */
    override val tools = ToolRegistry(DatabaseTools.all(connections) + ShowChoicesTool() + RequestSkillsTool(DatabaseSkills.ALL))
    override val skills = DatabaseSkills.ALL
    override val instructions = PROMPT

    // Turns start with the setup skill active.
    override val startsWith = setOf(DatabaseSkills.SETUP.id)

    override val rounds = 10

    // Cards count as actions; every other tool keeps its usual kind.
    override fun kind(tool: AgentTool): String = if (tool.name.startsWith("show_database_")) "act" else getKind(tool)

    companion object {
        // Public constant that id above reads, so the two cannot drift apart.
        const val ID = "database"

        // The prompt names show_database_connect, and kind() treats the show_database_ prefix as
        // an action, so renaming the card tool breaks both the prompt and the action check.
        private val PROMPT = """
            You are the database agent of a code-understanding app on the person's own machine. You connect the open folder
            to the databases it uses: PostgreSQL, MySQL and SQLite, local or in Docker, read-only unless the person allows more.

            Rules:
            - You find and propose; the person clicks. Connecting is a card (`show_database_connect`); after a card, stop and
              wait for their next message.
            - You never see a password and never ask for one here: a password found in the folder is used by the card itself;
              otherwise the person types it on the page.
            - Short answers: which database, why, what comes next. Name containers, files and ports as the tools gave them.
        """.trimIndent()
    }
}
