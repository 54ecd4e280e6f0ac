/*
 * Opens JDBC sessions to PostgreSQL and answers the catalog questions a SQL adapter is asked. open
 * turns the saved profile into driver properties and a jdbc:postgresql URL, then returns a
 * connection with autocommit off and read-only unless writes were asked for. Because autocommit is
 * off, every catalog query starts a transaction, so encrypted and estimatedRows roll back
 * afterwards, ignoring any failure. Schemas come from JDBC metadata with the server's own schemas
 * filtered out, and scope passes no catalog since each connection sees only its own database.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.index.IndexPlans
import com.altatix.datasource.index.PostgresPlans

import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.Types
import java.util.Properties

/** One catalog = one database; a connection can only describe its own. */
open class PostgresAdapter : JdbcAdapter() {
    override val info = EngineInfo(
        id = DatabaseEngine.POSTGRESQL,
        title = "PostgreSQL",
        apiVersion = 1,
        serverVersions = "12 and later",
        defaultPort = 5432,
        fields =
            listOf(
                EngineField("host", "Host", true, "localhost"),
                EngineField("port", "Port", placeholder = "5432"),
                EngineField("database", "Database", true, "shop"),
                EngineField("user", "User", true, "readonly"),
                EngineField("password", "Password"),
                EngineField("tls", "TLS"),
            ),
        capabilities = listOf("browse", "query", "write"),
    )

    /**
     * Includes views, materialized views, partitioned and foreign tables, so browsing lists more
     * than plain tables.
     */
    override val tableTypes = arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW", "PARTITIONED TABLE", "FOREIGN TABLE")

    override fun indexPlans(connection: Connection): IndexPlans = PostgresPlans

    /**
     * The URL built in open always ends in the database name, so a profile without one cannot
     * connect.
     */
    override val requiresDatabase: Boolean get() = true

    override fun open(
        target: ConnectionTarget,
        writable: Boolean,
        timeoutSeconds: Int,
    ): Connection {
        val profile = target.profile
        val props =
            Properties().apply {
                setProperty("user", profile.user)
                // With no password the property stays unset rather than being sent empty.
                target.password?.let { setProperty("password", it) }
                // The same seconds value bounds both the socket connect and the whole login.
                setProperty("connectTimeout", timeoutSeconds.toString())
                setProperty("loginTimeout", timeoutSeconds.toString())
                // Shows up in pg_stat_activity.
                setProperty("ApplicationName", "wtfcode")
                when (profile.tls) {
                    Tls.DISABLE -> setProperty("sslmode", "disable")
                    Tls.REQUIRE -> setProperty("sslmode", "require")
                    // verify-full checks the certificate chain and that the host name matches it,
                    // using the JVM's default trust store through this factory.
                    Tls.VERIFY -> {
                        setProperty("sslmode", "verify-full")
                        setProperty("sslfactory", "org.postgresql.ssl.DefaultJavaSSLFactory")
                    }
                }
            }
        val host = Hosts.inUrl(profile.host)
        val port = profile.port ?: info.defaultPort
        val url = "jdbc:postgresql://$host:$port/${profile.database}"
        // Autocommit is off so a read-only connection can end its transaction
        // without committing.
        return DriverManager.getConnection(url, props).apply {
            autoCommit = false
            isReadOnly = !writable
        }
    }

    /**
     * Asks `pg_stat_ssl` about this backend. null when the query fails or
     * returns no row.
     */
    override fun encrypted(connection: Connection): Boolean? {
        val answer =
            runCatching {
                connection.createStatement().use { statement ->
                    statement
                        .executeQuery(
                            "SELECT ssl FROM pg_stat_ssl WHERE pid = pg_backend_pid()",
                        ).use { rows -> if (rows.next()) rows.getBoolean(1) else null }
                }
            }.getOrNull()
        // Runs on success and failure alike, ending the transaction the SELECT opened; a failing
        // rollback does not hide the answer.
        runCatching { connection.rollback() }
        return answer
    }

    override fun schemas(connection: Connection): List<String> =
        connection.metaData.schemas.use { rows ->
            buildList {
                while (rows.next()) {
                    val schema = rows.getString("TABLE_SCHEM")
                    if (!system(schema)) add(schema)
                }
            }
        }.sorted()

    override fun currentSchema(connection: Connection): String? = connection.schema

    /**
     * The catalog is null because a connection can describe only the database it was opened on.
     */
    override fun scope(
        meta: DatabaseMetaData,
        schema: String,
    ): Pair<String?, String?> = null to schema

    /**
     * The prefixes also catch numbered variants such as pg_temp_3 and pg_toast_temp_3.
     */
    private fun system(schema: String) =
        schema == "information_schema" || schema == "pg_catalog" ||
            schema.startsWith("pg_toast") || schema.startsWith("pg_temp")

    override fun quote(name: String) = quoteWith(name, '"')

    /** `reltuples` is the server's own estimate; negative values are dropped. */
    override fun estimatedRows(
        connection: Connection,
        schema: String,
        table: String,
    ): Long? =
        runCatching {
            connection
                .prepareStatement("SELECT reltuples::bigint FROM pg_class WHERE oid = to_regclass(?)")
                .use { statement ->
                    statement.setString(1, qualified(schema, table))
                    statement.executeQuery().use { rows ->
                        if (rows.next()) rows.getLong(1).takeIf { it >= 0 } else null
                    }
                }
        }.getOrNull()
            .also { runCatching { connection.rollback() } }

    /** Binds as `Types.OTHER`, leaving the parameter's type for the server to infer. */
    override fun bind(
        statement: PreparedStatement,
        index: Int,
        value: String?,
    ) {
        if (value == null) statement.setNull(index, Types.OTHER) else statement.setObject(index, value, Types.OTHER)
    }
}
