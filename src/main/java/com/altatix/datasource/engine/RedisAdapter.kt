/*
 * Validates a Redis connection form and turns it into a saved profile, and suggests a display name
 * for it. profile runs the FormRules checks for TLS, host and port, then checks the database
 * number, then passes host and TLS to FormRules.verified before building the profile. No SQL
 * session is involved, so only the EngineAdapter contract applies.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest

/** Redis is not SQL: it implements [EngineAdapter] only. */
class RedisAdapter : EngineAdapter {
    override val info = EngineInfo(
        id = DatabaseEngine.REDIS,
        title = "Redis",
        apiVersion = 1,
        serverVersions = "6 and later, Valkey",
        defaultPort = 6379,
        fields =
            listOf(
                EngineField("host", "Host", true, "localhost"),
                EngineField("port", "Port", placeholder = "6379"),
                EngineField("database", "Database number", placeholder = "0"),
                EngineField("user", "User (ACL)", placeholder = "default"),
                EngineField("password", "Password"),
                EngineField("tls", "TLS"),
            ),
        capabilities = listOf("browse", "commands", "write"),
    )

    override fun profile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        now: Long,
    ): ConnectionProfile {
        val tls = FormRules.tls(request)
        val host = FormRules.host(request)
        val port = FormRules.port(request, info.defaultPort)
        // Redis names its databases by number; an empty field means 0.
        val number = request.database.trim().ifEmpty { "0" }
        // The check fails unless the text parses to 0..255: "abc" gives null and "300" gives true,
        // and both call refuse; "5" gives false and passes.
        if (number.toIntOrNull()?.let { it !in 0..255 } != false) {
            FormRules.refuse("A Redis database is a number, 0 to 255.")
        }
        FormRules.verified(host, tls)
        return ConnectionProfile(
            id = id,
            name = name,
            engine = info.id,
            host = host,
            port = port,
            database = number,
            user = request.user.trim(),
            tls = tls,
            writes = request.writes,
            createdAt = createdAt,
            updatedAt = now,
        )
    }

    override fun defaultName(request: ConnectionRequest): String {
        val host = FormRules.host(request)
        val db = request.database.trim()
        // The database text is not validated here: "" or "0" gives "Redis @ host", and "3" gives
        // "Redis @ host/3".
        val suffix = if (db.isNotEmpty() && db != "0") "/$db" else ""
        return "Redis @ $host$suffix"
    }
}
