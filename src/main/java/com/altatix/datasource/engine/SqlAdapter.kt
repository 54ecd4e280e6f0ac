package com.altatix.datasource.engine

import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.browse.IndexInfo
import com.altatix.datasource.browse.Reference
import com.altatix.datasource.browse.TableRef
import com.altatix.datasource.index.IndexPlans

import java.sql.Connection
import java.sql.PreparedStatement

/** An adapter for an engine that speaks SQL. */
interface SqlAdapter : EngineAdapter {
    /**
     * Takes the connection so an engine can choose plans per server; PostgresAdapter ignores it.
     */
    fun indexPlans(connection: Connection): IndexPlans

    /** Whether `\` escapes in string literals. */
    val backslashEscapes: Boolean get() = false

    /** Open a session, read-only unless [writable]. */
    fun open(
        target: ConnectionTarget,
        writable: Boolean,
        timeoutSeconds: Int,
    ): Connection

    /**
     * The driver's product name and version, joined by a space.
     */
    fun server(connection: Connection): String =
        with(connection.metaData) { "$databaseProductName $databaseProductVersion" }

    /** null when the server cannot say. */
    fun encrypted(connection: Connection): Boolean?

    fun schemas(connection: Connection): List<String>

    /**
     * null when the session has no current schema.
     */
    fun currentSchema(connection: Connection): String?

    fun tables(
        connection: Connection,
        schema: String,
    ): List<TableRef>

    fun columns(
        connection: Connection,
        schema: String,
        table: String,
    ): List<ColumnInfo>

    /**
     * Engines that report no indexes keep this empty default.
     */
    fun indexes(
        connection: Connection,
        schema: String,
        table: String,
    ): List<IndexInfo> = emptyList()

    /**
     * Both lists are empty by default, for engines that report no references.
     */
    fun references(
        connection: Connection,
        schema: String,
        table: String,
    ): Pair<List<Reference>, List<Reference>> =
        emptyList<Reference>() to emptyList()

    /** null where the engine keeps no such statistic. */
    fun estimatedRows(
        connection: Connection,
        schema: String,
        table: String,
    ): Long? = null

    /** Every column of the schema, keyed by table. */
    fun allColumns(
        connection: Connection,
        schema: String,
    ): Map<String, List<ColumnInfo>>

    fun quote(name: String): String

    /**
     * Engines whose plan syntax differs override this.
     */
    fun explain(sql: String): String = "EXPLAIN $sql"

    /** The plan for [sql]: [explain]'s statement run through [rows]. */
    fun plan(
        connection: Connection,
        sql: String,
        rows: (String) -> List<List<String?>>,
    ): List<List<String?>> = rows(explain(sql))

    /**
     * Both parts go through quote, so each engine's quoting rules apply.
     */
    fun qualified(
        schema: String,
        table: String,
    ): String = "${quote(schema)}.${quote(table)}"

    /**
     * Reads at most 100 rows. Engines without LIMIT override this.
     */
    fun preview(
        schema: String,
        table: String,
    ): String = "SELECT * FROM ${qualified(schema, table)} LIMIT 100"

    /**
     * Each engine chooses the SQL type used to bind a nullable text value.
     */
    fun bind(
        statement: PreparedStatement,
        index: Int,
        value: String?,
    )
}
