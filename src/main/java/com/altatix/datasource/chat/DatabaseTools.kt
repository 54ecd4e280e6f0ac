/*
 * Helpers shared by the chat's database tools. all builds the three tools on one
 * ConnectionManager, line renders a found source as a bullet the model reads, and request maps a
 * found source onto a ConnectionRequest that keeps its id in `found`.
 */
package com.altatix.datasource.chat

import com.altatix.chatagent.AiTool
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.discover.FoundSource

/** The chat's database tools: look, try, propose. */
object DatabaseTools {
    fun all(connections: ConnectionManager): List<AiTool> =
        listOf(
            DatabaseSourcesTool(connections),
            DatabaseTestTool(connections),
            ShowDatabaseConnectTool(connections),
        )

    /** One source as a line the model can read. */
    fun line(s: FoundSource): String =
        buildString {
            append("- `${s.id}` ${s.engine.id} ${s.name}")
            if (s.host.isNotEmpty()) {
                // A null port prints as `default port`, giving `at localhost:default port`, and an
                // empty host leaves the address out entirely.
                append(" at ${s.host}:${s.port ?: "default port"}")
            }
            if (s.user.isNotEmpty()) append(" as ${s.user}")
            append(if (s.passwordFound) ", password found" else ", no password found")
            // Only a definite false adds this note, so a null running value says nothing.
            if (s.running == false) append(", nothing answers on that port now (not started)")
            append(". From ${s.why}")
            // The file location appears only when a line number is known, as in `
            // (compose.yml:12)`.
            s.line?.let { append(" (${s.file}:$it)") }
            s.saved?.let { append(". Already saved as connection `$it`") }
        }

    /** A connection request carrying what was found with the source. */
    fun request(
        s: FoundSource,
        name: String? = null,
    ): ConnectionRequest =
        ConnectionRequest(
            name = name ?: s.name,
            engine = s.engine.id,
            host = s.host,
            port = s.port,
            database = s.database,
            user = s.user,
            found = s.id,
        )
}
