/*
 * Adapts SQLite to the shared JDBC adapter, where a connection is just a local file path. Building
 * a profile keeps only that path and the write flag, and opening refuses a missing file before the
 * driver connects. All tables live in the single schema "main", metadata lookups pass no catalog
 * or schema, table names are quoted without a schema prefix, and plans come from EXPLAIN QUERY
 * PLAN.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.index.IndexPlans
import com.altatix.datasource.index.SqlitePlans
import java.nio.file.Files
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.SQLException
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteOpenMode

class SqliteAdapter : JdbcAdapter() {

    override val info =
        EngineInfo(
            id = DatabaseEngine.SQLITE,
            title = "SQLite",
            apiVersion = 1,
            serverVersions = "3.x",
            defaultPort = null,
            fields = listOf(EngineField("database", "File", true, "data/dev.db")),
            capabilities = listOf("browse", "query", "write"),
        )

    override val tableTypes = arrayOf("TABLE", "VIEW")

    override fun indexPlans(connection: Connection): IndexPlans = SqlitePlans

    override fun profile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        now: Long,
    ): ConnectionProfile =
        request.database.trim().ifEmpty {
            // A blank or whitespace-only path goes to FormRules.refuse instead of producing a
            // profile.
            FormRules.refuse("Give the SQLite file's path.")
        }.let {
            // Host, port and user are cleared and TLS is disabled because only the file path is
            // used.
            ConnectionProfile(
                id = id,
                name = name,
                engine = info.id,
                host = "",
                port = null,
                database = it,
                user = "",
                tls = Tls.DISABLE,
                writes = request.writes,
                createdAt = createdAt,
                updatedAt = now,
            )
        }

    /**
     * Takes the last '/'-separated segment, so "data/dev.db" names the profile "dev.db". A path
     * that is empty or ends in '/' falls back to "SQLite".
     */
    override fun defaultName(request: ConnectionRequest) =
        request.database.trim().substringAfterLast('/').ifEmpty { "SQLite" }

    override fun internal(table: String) = table.startsWith("sqlite_")

    override fun open(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val file = target.file ?: throw SQLException("No file given for this SQLite connection.", "08001")
        // Checking up front makes a wrong path fail with a clear message and SQLState 08001.
        if (!Files.isRegularFile(file)) throw SQLException("There is no file at $file.", "08001")
        return SQLiteConfig()
            .apply {
                setReadOnly(!writable)
                // Clearing the CREATE flag stops the driver from creating a new empty file at the
                // path.
                resetOpenMode(SQLiteOpenMode.CREATE)
                // The busy timeout is in milliseconds, so 5 seconds becomes 5000.
                setBusyTimeout(timeoutSeconds * 1000)
            }.createConnection("jdbc:sqlite:$file")
            .apply { autoCommit = false }
    }

    override fun server(connection: Connection) = "SQLite ${connection.metaData.databaseProductVersion}"

    override fun encrypted(connection: Connection): Boolean? = null

    override fun schemas(connection: Connection) = listOf(MAIN)

    override fun currentSchema(connection: Connection) = MAIN

    /**
     * Null catalog and schema let metadata calls search the whole file.
     */
    override fun scope(meta: DatabaseMetaData, schema: String) = null to null

    override fun quote(name: String) = quoteWith(name, '"')

    override fun explain(sql: String) = "EXPLAIN QUERY PLAN $sql"

    /**
     * The schema is ignored and only the table name is quoted.
     */
    override fun qualified(schema: String, table: String) = quote(table)

    private companion object {
        const val MAIN = "main"
    }
}
