package com.altatix.datasource.engine

import com.altatix.datasource.index.IndexPlans
import com.altatix.datasource.index.MysqlPlans
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.util.Properties

/**
 * MySQL, through Connector/J.
 *
 * A catalog is what this engine calls a schema, and there is no schema level
 * in between, so a database here is a catalog and `currentSchema` names the one
 * the connection was pointed at.
 */
open class MysqlAdapter : JdbcAdapter() {
    override val info = EngineInfo(
        id = DatabaseEngine.MYSQL,
        title = "MySQL",
        apiVersion = 1,
        serverVersions = "8.0 and later",
        defaultPort = 3306,
        fields = listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "3306"),
            EngineField("database", "Database", placeholder = "shop"),
            EngineField("user", "User", required = true, placeholder = "readonly"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query", "write"),
    )

    override val tableTypes = arrayOf("TABLE", "VIEW")

    // MySQL reads a backslash inside a string literal as an escape.
    override val backslashEscapes = true

    // Index plans depend on the server's own version number.
    override fun indexPlans(connection: Connection): IndexPlans =
        MysqlPlans.forServer(connection.metaData.databaseProductVersion)

    override fun open(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val profile = target.profile
        val properties = Properties().apply {
            setProperty("user", profile.user)
            target.password?.let { setProperty("password", it) }
            // Connector/J takes this in milliseconds, so 30 seconds becomes 30000.
            setProperty("connectTimeout", (timeoutSeconds * 1000).toString())
            // A server-side cursor lets a fetch size stream rows instead of loading the whole
            // result.
            setProperty("useCursorFetch", "true")
            setProperty("generateSimpleParameterMetadata", "true")
            // One statement per execute, so a semicolon cannot chain a second one.
            setProperty("allowMultiQueries", "false")
            // The server may not ask the client to send a local file.
            setProperty("allowLoadLocalInfile", "false")
            // A null catalog in metadata calls then means the connection's current database.
            setProperty("nullDatabaseMeansCurrent", "true")
            setProperty(
                "sslMode",
                when (profile.tls) {
                    Tls.DISABLE -> "DISABLED"
                    Tls.REQUIRE -> "REQUIRED"
                    Tls.VERIFY -> "VERIFY_IDENTITY"
                },
            )
            // Public-key retrieval is allowed only for a plaintext connection
            // to this machine.
            if (profile.tls == Tls.DISABLE && Hosts.isLoopback(profile.host)) {
                setProperty("allowPublicKeyRetrieval", "true")
            }
        }

        // The port falls back to 3306 here too. Bracketing keeps an IPv6 host apart from the
        // port's colon.
        val url = "jdbc:mysql://${Hosts.inUrl(profile.host)}:${profile.port ?: info.defaultPort}/${profile.database}"
        return DriverManager.getConnection(url, properties).apply {
            // Read-only unless writing was asked for; changes wait for an
            // explicit commit.
            isReadOnly = !writable
            autoCommit = false
        }
    }

    // Reports whether the session uses a cipher. A failed read is an unknown
    // rather than a no.
    override fun encrypted(connection: Connection): Boolean? = runCatching {
        // Ssl_cipher is empty on a plaintext session, so a blank value reads as false.
        connection.createStatement().use { statement ->
            statement.executeQuery("SHOW SESSION STATUS LIKE 'Ssl_cipher'").use { rows ->
                rows.next() && !rows.getString(2).isNullOrBlank()
            }
        }
    }.getOrNull()

    override fun schemas(connection: Connection): List<String> =
        connection.metaData.catalogs.use { rows ->
            buildList {
                while (rows.next()) {
                    val name = rows.getString("TABLE_CAT")
                    // System databases are dropped whatever their case, and the rest are returned
                    // sorted by name.
                    if (name.lowercase() !in SYSTEM) add(name)
                }
            }
        }.sorted()

    override fun currentSchema(connection: Connection): String? = connection.catalog

    // The database is the catalog; there is no schema to narrow by.
    override fun scope(meta: DatabaseMetaData, schema: String) = schema to null

    // Backquotes, because MySQL holds a double-quoted run as a string unless ANSI_QUOTES is set.
    override fun quote(name: String): String = quoteWith(name, '`')

    // TABLE_ROWS is the optimizer's estimate from collected statistics rather
    // than a count taken now.
    override fun estimatedRows(connection: Connection, schema: String, table: String): Long? = runCatching {
        // Bound parameters keep the schema and table names out of the SQL text.
        connection.prepareStatement(
            "SELECT TABLE_ROWS FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
        ).use { statement ->
            statement.setString(1, schema)
            statement.setString(2, table)
            // No matching row, or a NULL TABLE_ROWS as a view reports, gives null rather than 0.
            statement.executeQuery().use { rows ->
                if (rows.next()) rows.getLong(1).takeIf { !rows.wasNull() } else null
            }
        }
    }.getOrNull()

    private companion object {
        // Databases the server keeps for itself, hidden from schemas(). They are listed in
        // lowercase to match the lowercased names.
        val SYSTEM = setOf("mysql", "information_schema", "performance_schema", "sys")
    }
}
