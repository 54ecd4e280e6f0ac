/*
 * Adapts SQL Server to the shared JDBC adapter. A URL is built from the profile's host, port,
 * database and TLS mode, and each connection opens with autocommit off and is read-only unless
 * writes are asked for. The remaining overrides answer engine-specific questions through the
 * server's own catalog views and statements: whether the session is encrypted, which schemas to
 * show, how to quote names, how to preview a table and explain a query, and roughly how many rows
 * a table holds.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.index.IndexPlans
import com.altatix.datasource.index.SqlServerPlans
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.util.Properties

class SqlServerAdapter : JdbcAdapter() {

    override val info =
        EngineInfo(
            id = DatabaseEngine.SQLSERVER,
            title = "SQL Server",
            apiVersion = 1,
            serverVersions = "2017 and later, Azure SQL",
            defaultPort = 1433,
            fields =
                listOf(
                    EngineField("host", "Host", true, "localhost"),
                    EngineField("port", "Port", placeholder = "1433"),
                    EngineField("database", "Database", placeholder = "shop"),
                    EngineField("user", "User", true, "sa"),
                    EngineField("password", "Password"),
                    EngineField("tls", "TLS"),
                ),
            capabilities = listOf("browse", "query", "write"),
        )

    override val tableTypes = arrayOf("TABLE", "VIEW")

    override fun indexPlans(connection: Connection): IndexPlans = SqlServerPlans

    fun url(target: ConnectionTarget, timeoutSeconds: Int): String {
        val p = target.profile
        val tls =
            when (p.tls) {
                Tls.DISABLE -> "encrypt=false"
                // REQUIRE encrypts but accepts any server certificate, while VERIFY also checks
                // the certificate.
                Tls.REQUIRE -> "encrypt=true;trustServerCertificate=true"
                Tls.VERIFY -> "encrypt=true;trustServerCertificate=false"
            }
        // Semicolons are stripped because the URL uses them to separate properties. A blank name
        // leaves the databaseName segment out entirely.
        val database = p.database.takeIf { it.isNotBlank() }?.let { ";databaseName=${it.replace(";", "")}" }.orEmpty()
        return "jdbc:sqlserver://${Hosts.inUrl(p.host)}:${p.port ?: info.defaultPort}" +
            "$database;$tls;loginTimeout=$timeoutSeconds;applicationName=wtfcode"
    }

    override fun open(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val connection =
            DriverManager.getConnection(
                url(target, timeoutSeconds),
                Properties().apply {
                    setProperty("user", target.profile.user)
                    // The password property is set only when a password is present.
                    target.password?.let { setProperty("password", it) }
                },
            )
        // With autocommit off, nothing persists until the caller commits.
        connection.autoCommit = false
        connection.isReadOnly = !writable
        return connection
    }

    /**
     * Asks the server about this session's own connection. The result is null when the query fails
     * or yields no row.
     */
    override fun encrypted(connection: Connection) =
        runCatching {
            connection.createStatement().use { s ->
                s
                    .executeQuery(
                        "SELECT encrypt_option FROM sys.dm_exec_connections WHERE session_id = @@SPID",
                    ).use { if (it.next()) it.getString(1).equals("TRUE", ignoreCase = true) else null }
            }
        }.getOrNull()

    /**
     * Keeps the schemas of the current catalog, drops those in SYSTEM or starting with "db_", and
     * sorts the rest alphabetically.
     */
    override fun schemas(connection: Connection): List<String> =
        connection.metaData.getSchemas(connection.catalog, null).use { rs ->
            buildList {
                while (rs.next()) {
                    rs.getString("TABLE_SCHEM")
                        .takeIf { schema -> schema !in SYSTEM && !schema.startsWith("db_") }
                        ?.let { add(it) }
                }
            }
        }.sorted()

    /**
     * Falls back to "dbo" when the driver throws or reports no schema.
     */
    override fun currentSchema(connection: Connection): String? = runCatching { connection.schema }.getOrNull() ?: "dbo"

    override fun scope(meta: DatabaseMetaData, schema: String) = meta.connection.catalog to schema

    /**
     * Doubles each closing bracket, so a]b becomes [a]]b].
     */
    override fun quote(name: String) = "[${name.replace("]", "]]")}]"

    override fun preview(schema: String, table: String) = "SELECT TOP 100 * FROM ${qualified(schema, table)}"

    /**
     * While SHOWPLAN_TEXT is on, the server returns plan rows instead of running the statement.
     * The finally block switches it off even if rows throws, so later statements on this
     * connection run normally.
     */
    override fun plan(connection: Connection, sql: String, rows: (String) -> List<List<String?>>): List<List<String?>> {
        connection.createStatement().use { it.execute("SET SHOWPLAN_TEXT ON") }
        try {
            return rows(sql)
        } finally {
            connection.createStatement().use { it.execute("SET SHOWPLAN_TEXT OFF") }
        }
    }

    /**
     * Counts only the heap (index 0) or clustered index (1) partitions, so nonclustered indexes do
     * not count rows twice. An unknown name makes OBJECT_ID and the SUM null, which wasNull turns
     * into null, as does any failure.
     */
    override fun estimatedRows(connection: Connection, schema: String, table: String) =
        runCatching {
            connection
                .prepareStatement(
                    "SELECT SUM(p.rows) FROM sys.partitions p " +
                        "WHERE p.object_id = OBJECT_ID(?) AND p.index_id IN (0, 1)",
                ).use { s ->
                    s.setString(1, qualified(schema, table))
                    s.executeQuery().use {
                        if (it.next()) it.getLong(1).takeIf { _ -> !it.wasNull() } else null
                    }
                }
        }.getOrNull()

    private companion object {
        // Schemas in this set are hidden from the schema list.
        val SYSTEM = setOf("sys", "INFORMATION_SCHEMA", "guest")
    }
}
