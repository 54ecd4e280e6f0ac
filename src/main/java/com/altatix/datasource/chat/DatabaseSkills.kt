/*
 * Declares the two skills the database agent offers. Each pairs Markdown guidance for the model
 * with the tool names it starts from and a case-insensitive match regex, and ALL holds them in the
 * order setup, trouble. The tool names in starts and in the guidance must match the names the
 * tools declare, such as database_sources.
 */
package com.altatix.datasource.chat

import com.altatix.ai.session.SessionSkill

/** The skills the database agent offers. */
object DatabaseSkills {

    /**
     * The regex has \b only before the alternatives, so it matches the starts of words:
     * "connecting", "Databases" and "finder" all hit, and "set ?up" takes both "setup" and "set
     * up".
     */
    val SETUP = SessionSkill(
        id = "setup",
        description = "find the databases this folder points to (its files, Docker, this machine) and propose connecting one",
        content = """
            # Setting up a connection
            - Start with `database_sources`. Prefer, in order: a container running now that this folder started, one the
              folder's `.env` or settings name, a SQLite file in the folder, then what answers on this machine's usual ports.
              Say why in a sentence, from the source's own reason, and name the other candidates.
            - A source already saved needs no new connection: say which one it is.
            - `database_test` tries a source before you propose it, when you are unsure it is up or that its password works.
            - Then `show_database_connect` with a short name, and stop. The person clicks Connect.
            - Never ask for a password in the chat. A password found in the folder is used by the card without being shown;
              when none was found, say the person types it on the Database page's form.
            - New connections read only. Allowing writes is the person's choice, in the connection's settings: never propose it.
        """.trimIndent(),
        starts = listOf("database_sources", "database_test", "show_database_connect"),
        match = "(?i)\\b(connect|set ?up|database|postgres|mysql|sqlite|docker|which|find|local)".toRegex(),
    )

    /**
     * Here "can'?t" and "doesn'?t" accept the word with or without the apostrophe, and "not work"
     * needs exactly one space. With no closing \b, "failed" and "errors" match too.
     */
    val TROUBLE = SessionSkill(
        id = "trouble",
        description = "why a connection fails: the stage it stopped at and what to change",
        content = """
            # When a connection fails
            - `database_test` names the stage: `address` (nothing answers: the container is stopped, the port is not
              published, or another port), `tls` (the server's certificate), `login` (user or password; in Docker the
              `POSTGRES_PASSWORD` the container was first started with still holds), `database` (it does not exist yet),
              `file` (no SQLite file there).
            - Say the one thing to change, from the source's facts. Starting a container is the person's to do: give the
              `docker start <name>` or `docker compose up -d <service>` command, never run it.
        """.trimIndent(),
        starts = listOf("database_test", "database_sources"),
        match = "(?i)\\b(fail|error|refused|denied|wrong|can'?t|cannot|not work|doesn'?t|password|timeout)".toRegex(),
    )

    /**
     * The agent's skills and its RequestSkillsTool both take this list.
     */
    val ALL = listOf(SETUP, TROUBLE)
}
