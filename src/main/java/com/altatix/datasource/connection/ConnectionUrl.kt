package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Parses a pasted connection string or `jdbc:` URL into a [ConnectionRequest].
 * Covers `postgres(ql)://`, `mysql://` / `mysql+...`, `mariadb://`,
 * `cockroachdb://`, `sqlserver://` (MSSQL semicolon properties), `mssql://`,
 * `redis(s)://` / `valkey://`, plus SQLite file forms.
 */
object ConnectionUrl {
    /**
     * The regex is case-sensitive, so it is matched against lowercased text.
     */
    val SQLITE_FILE = Regex("\\.(db|sqlite|sqlite3|db3)$")

    fun parse(text: String): ConnectionRequest? {
        // Surrounding whitespace is trimmed before quotes, so whitespace inside the quotes is
        // kept.
        val line = text.trim().trim('"', '\'')
        if (line.isEmpty()) return null
        val lower = line.lowercase()
        // This runs first because a bare path such as data.db has no scheme to classify.
        sqliteFile(line, lower)?.let { return it }
        // `jdbc:` is a prefix over the engine's own URI, so classify on the remainder.
        val body = lower.removePrefix("jdbc:")
        val engine = when {
            body.startsWith("postgres://") || body.startsWith("postgresql://") -> DatabaseEngine.POSTGRESQL
            body.startsWith("mysql://") || body.startsWith("mysql+") -> DatabaseEngine.MYSQL
            body.startsWith("mariadb://") -> DatabaseEngine.MARIADB
            body.startsWith("cockroachdb://") -> DatabaseEngine.COCKROACHDB
            body.startsWith("redis://") || body.startsWith("rediss://") ||
                body.startsWith("valkey://") -> DatabaseEngine.REDIS
            body.startsWith("sqlserver://") || body.startsWith("mssql://") ->
                return sqlServer(line.substring(line.length - body.length))
            else -> return null
        }
        val uri = runCatching {
            URI(line.substring(line.length - body.length).replaceFirst(Regex("^[a-z+]+://"), "db://"))
        }.getOrNull() ?: return null
        // Pairs without '=' are dropped, keys are lowercased, and for a repeated key toMap keeps
        // the last value.
        val params = uri.rawQuery.orEmpty().split('&').mapNotNull { pair ->
            val parts = pair.split('=', limit = 2)
            if (parts.size != 2) null else decode(parts[0]).lowercase() to decode(parts[1])
        }.toMap()
        // Strip IPv6 brackets from the host.
        val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: "localhost"
        // An empty path becomes "0" for Redis and stays empty for other engines.
        val database = decode(uri.rawPath.orEmpty().removePrefix("/")).ifEmpty {
            if (engine == DatabaseEngine.REDIS) "0" else ""
        }
        return ConnectionRequest(
            name = listOf(database, host).filter { it.isNotBlank() }.joinToString(" @ "),
            engine = engine.id,
            host = host,
            port = uri.port.takeIf { it > 0 },
            database = database,
            user = uri.rawUserInfo?.split(':', limit = 2)?.getOrNull(0)?.let(::decode)
                ?: params["user"] ?: params["username"].orEmpty(),
            password = uri.rawUserInfo?.split(':', limit = 2)?.getOrNull(1)?.let(::decode)
                ?: params["password"],
            tls = when (params["sslmode"]?.lowercase() ?: params["ssl-mode"]?.lowercase()) {
                "verify-full", "verify-ca", "verify_ca", "verify_identity" -> "verify"
                "required", "require" -> "require"
                else -> if (params["ssl"] == "true" || body.startsWith("rediss://")) "require" else "disable"
            },
        )
    }

    private fun sqliteFile(line: String, lower: String): ConnectionRequest? {
        val path = when {
            lower.startsWith("jdbc:sqlite:") -> line.substring("jdbc:sqlite:".length)
            lower.startsWith("sqlite:///") -> line.substring("sqlite:///".length)
            lower.startsWith("sqlite://") -> line.substring("sqlite://".length)
            lower.startsWith("file:") -> line.substring("file:".length)
            else -> {
                // A bare string counts only if it has a SQLite extension and no scheme separator.
                if (!lower.contains(SQLITE_FILE) || "://" in lower) return null
                line
            }
        }.substringBefore('?')
        if (path.isBlank()) return null
        return ConnectionRequest(
            name = path.substringAfterLast('/'),
            engine = DatabaseEngine.SQLITE.id,
            database = path,
        )
    }

    private fun sqlServer(text: String): ConnectionRequest? {
        if (text.lowercase().startsWith("mssql://")) {
            // The URI form is parsed like a postgres URL, then retagged as SQL Server.
            return parse("postgres://" + text.substringAfter("://"))?.copy(engine = DatabaseEngine.SQLSERVER.id)
        }
        val (authority, props) = text.substringAfter("://").let {
            it.substringBefore(';') to it.substringAfter(';', "")
        }
        val attrs = props.split(';').mapNotNull {
            val parts = it.split('=', limit = 2)
            if (parts.size == 2) parts[0].trim().lowercase() to parts[1].trim() else null
        }.toMap()
        // Removes both the port and any named instance after a backslash, so h1\SQLEXPRESS:1433
        // yields h1.
        val host = authority.substringBefore(':').substringBefore('\\').ifBlank { "localhost" }
        val db = attrs["databasename"] ?: attrs["database"].orEmpty()
        return ConnectionRequest(
            name = listOf(db, host).filter { it.isNotBlank() }.joinToString(" @ "),
            engine = DatabaseEngine.SQLSERVER.id,
            host = host,
            port = authority.substringAfter(':', "").toIntOrNull(),
            database = db,
            user = attrs["user"] ?: attrs["username"].orEmpty(),
            password = attrs["password"],
            tls = when {
                // Attribute values are compared exactly, so encrypt=True counts as not encrypting.
                attrs["encrypt"] != "true" -> "disable"
                attrs["trustservercertificate"] == "true" -> "require"
                else -> "verify"
            },
        )
    }

    /**
     * URLDecoder also turns '+' into a space.
     */
    private fun decode(text: String) = URLDecoder.decode(text, StandardCharsets.UTF_8)
}
