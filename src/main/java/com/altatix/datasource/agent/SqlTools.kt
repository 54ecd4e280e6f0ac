package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionTool
import com.altatix.datasource.DataSourceException
import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.Resolved
import com.altatix.datasource.query.SqlCheck
import com.altatix.datasource.query.StatementGuard
import com.altatix.datasource.query.StatementKind
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tools a model may call on one database: browse tables and columns, have a statement
 * planned and, with [peek], see stored values and run reads. The statement it finally
 * proposes is kept in [proposed]; [looked] records what it looked at.
 */
internal class SqlTools(
    private val connections: ConnectionManager,
    private val resolved: Resolved,
    private val peek: Boolean,
) {
    /**
     * Written by propose_sql and read by whoever drives the session; the tools are marked
     * parallel, so the write must be visible across threads.
     */
    @Volatile
    var proposed: WrittenSql? = null
        private set
    /**
     * Parallel tools append to this at the same time, so a copy-on-write list is used rather than
     * a plain one.
     */
    val looked = CopyOnWriteArrayList<String>()
    private val adapter = resolved.sql
    private val writes = resolved.profile.writes

    /**
     * The two tools that touch stored data are offered only when peek is set, so without it the
     * model never sees or runs a read.
     */
    fun all(): List<SessionTool> =
        listOfNotNull(
            listTables(),
            describeTable(),
            findColumns(),
            checkSql(),
            if (peek) peekValues() else null,
            if (peek) runRead() else null,
            proposeSql(),
        )

    internal fun listTables(): SessionTool =
        SessionTool(
            name = "list_tables",
            description =
                "List tables and views by name, in one schema or all, optionally only those whose names " +
                    "contain one of [words]. Paged, $PAGE names a page.",
            arguments =
                JsonObjectSchema.builder()
                    .addStringProperty("schema", "A schema (MySQL: a database); leave out for all.")
                    .addProperty(
                        "words",
                        JsonArraySchema.builder()
                            .items(JsonStringSchema())
                            .description("Parts of names to match, any of them.")
                            .build(),
                    )
                    .addIntegerProperty("page", "Page number, from 1.")
                    .build(),
            readOnly = true,
            parallel = true,
            action = action@{ input ->
                val word = input.texts("words").filter { it.isNotBlank() }.map { it.lowercase() }.toSet()
                // A blank schema counts as none given, so every schema is searched.
                val only = input.text("schema")?.trim()?.takeIf(String::isNotBlank)
                val pick =
                    read { c ->
                        (only?.let { listOf(it) } ?: adapter.schemas(c))
                            .flatMap { s -> adapter.tables(c, s).map { t -> s to t.name } }
                            .filter { (_, name) -> word.isEmpty() || word.any { it in name.lowercase() } }
                            .sortedBy { (s, name) -> "$s.$name" }
                    }
                looked += "the tables"
                // Pages below 1 become page 1. With 650 matches, page 3 drops 600 and shows 50; a
                // page past the end gives "No tables match."
                val page = (input.int("page") ?: 1).coerceAtLeast(1)
                val slice = pick.drop((page - 1) * PAGE).take(PAGE)
                if (slice.isEmpty()) return@action "No tables match."
                // True when rows remain after this page: 2 * 300 < 650 offers page 3, while 3 *
                // 300 < 650 offers nothing.
                val last = page * PAGE < pick.size
                slice.joinToString("\n") { (s, name) -> "$s.$name" } +
                    (if (pick.size > PAGE) "\n(${pick.size} matched, page $page shown).${if (last) " Next: page ${page + 1}." else ""}" else "")
            },
        )

    private fun describeTable() =
        SessionTool(
            name = "describe_table",
            description =
                "A table's columns with types, primary key (PK), NOT NULL and what each key column points to " +
                    "(→). Name it schema.table.",
            arguments =
                JsonObjectSchema.builder()
                    .addStringProperty("table", "schema.table, or a table name when it is unique.")
                    .required("table")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { input ->
                val (s, t) = locate(input.text("table") ?: throw SessionRefusal("Name the table."))
                val columns = read { c -> adapter.columns(c, s, t) }
                looked += "$s.$t"
                if (columns.isEmpty()) "No table $s.$t." else "$s.$t\n" + columns.joinToString("\n") { line(it) }
            },
        )

    private fun findColumns() =
        SessionTool(
            name = "find_columns",
            description =
                "Find columns whose names contain any of [words], in every table: which table holds an email, a " +
                    "status, a created time.",
            arguments =
                JsonObjectSchema.builder()
                    .addProperty(
                        "words",
                        JsonArraySchema.builder()
                            .items(JsonStringSchema())
                            .description("Parts of column names.")
                            .build(),
                    )
                    .required("words")
                    .build(),
            readOnly = true,
            parallel = true,
            action = action@{ input ->
                val word = input.texts("words").filter { it.isNotBlank() }.map { it.lowercase() }.toSet()
                // With no words nothing could match anyway; returning here skips reading every
                // column of every table.
                if (word.isEmpty()) return@action "Give at least one word to look for."
                val hits =
                    read { c ->
                        adapter.schemas(c).flatMap { s ->
                            adapter.tables(c, s).flatMap { t ->
                                adapter.columns(c, s, t.name)
                                    .filter { column -> word.any { it in column.name.lowercase() } }
                                    .map { column -> "$s.${t.name}.${column.name} ${column.type}" }
                            }
                        }
                    }
                // The words searched for are recorded, not the columns found.
                looked += word.sorted()
                hits.sorted().joinToString("\n").ifEmpty { "No column name contains any of them." }
            },
        )

    private fun checkSql() =
        SessionTool(
            name = "check_sql",
            description =
                "Ask the database to plan a statement without running it: says whether it is valid against " +
                    "the real schema (and its plan), or the database's error.",
            arguments =
                JsonObjectSchema.builder()
                    .addStringProperty("sql", "One statement, values written as literals.")
                    .required("sql")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { input ->
                val check = guard(input.text("sql") ?: throw SessionRefusal("What to check?"))
                plan(check)?.let { "Valid. Plan:\n$it" } ?: "Valid."
            },
        )

    private fun peekValues() =
        SessionTool(
            name = "peek_values",
            description =
                "A column's most common values with their counts, to write a filter with the values really " +
                    "stored ('paid', not 'PAID'). Up to $DISTINCT values.",
            arguments =
                JsonObjectSchema.builder()
                    .addStringProperty("table", "schema.table")
                    .addStringProperty("column", "The column.")
                    .required("table", "column")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { input ->
                val (s, t) = locate(input.text("table") ?: throw SessionRefusal("Name the table."))
                val column = input.text("column") ?: throw SessionRefusal("Name the column.")
                val on = adapter.quote(column)
                val values =
                    read {
                        // The column goes through adapter.quote and the table through
                        // adapter.path, so names are quoted for this database. Rows come out most
                        // frequent first, capped at DISTINCT.
                        rows(
                            it,
                            "select $on, count(*) from ${adapter.path(s, t)} group by $on order by count(*) desc",
                            DISTINCT,
                        )
                    }
                looked += "$s.$t.$column"
                values.joinToString("\n") { row -> row.joinToString("  ") { v -> v ?: "<null>" } }
                    .ifEmpty { "No values in $s.$t.$column." }
            },
        )

    private fun runRead() =
        SessionTool(
            name = "run_read",
            description =
                "Run a read and see its first $SAMPLE rows: to check a join or an answer's shape before " +
                    "proposing it. Reads only.",
            arguments =
                JsonObjectSchema.builder()
                    .addStringProperty("sql", "One read statement.")
                    .required("sql")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { input ->
                val check = guard(input.text("sql") ?: throw SessionRefusal("What to run?"))
                if (check.kind != StatementKind.READ) {
                    // Only reads are run here; writes and schema statements can only be proposed.
                    throw SessionRefusal("That is not a read. Propose it instead; the person decides whether to run it.")
                }
                val (labels, sample) =
                    read { r ->
                        r.createStatement().use { s ->
                            s.queryTimeout = READ_SECONDS
                            // The cap is set on the statement so the driver stops at SAMPLE rows;
                            // table() applies the same cap again.
                            s.setMaxRows(SAMPLE)
                            s.executeQuery(check.sql).use { rs ->
                                val shape = rs.metaData
                                (1..shape.columnCount).map { shape.getColumnLabel(it).lowercase() } to table(rs, SAMPLE)
                            }
                        }
                    }
                looked += "that result"
                "${labels.joinToString(" | ")}\n" +
                    sample.joinToString("\n") { row -> row.joinToString(" | ") { it ?: "NULL" } }
            },
        )

    /**
     * Each call replaces the earlier proposal. A write is refused unless the profile allows
     * writes. The statement is planned before it is stored, so one the database rejects never
     * becomes the proposal.
     */
    private fun proposeSql() =
        SessionTool(
            name = "propose_sql",
            description =
                "Give the person your statement: it goes into their editor, checked against the database " +
                    "first. Call it once you are sure; it ends your turn.",
            arguments =
                JsonObjectSchema.builder()
                    .addStringProperty("sql", "One statement, no trailing semicolon.")
                    .addStringProperty("explanation", "One or two plain sentences: what it returns or changes, and any assumption.")
                    .addProperty(
                        "tables",
                        JsonArraySchema.builder()
                            .items(JsonStringSchema())
                            .description("schema.table of each table it uses.")
                            .build(),
                    )
                    .required("sql", "explanation")
                    .build(),
            ends = true,
            action = { input ->
                val check = guard(input.text("sql") ?: throw SessionRefusal("Where is the statement?"))
                if (check.kind == StatementKind.WRITE && !writes) throw SessionRefusal("The write is refused: this profile is read-only.")
                plan(check)
                proposed = WrittenSql(check.sql, input.text("explanation").orEmpty().trim(), input.texts("tables"))
                "It is checked and shown to the person: ${check.sql}"
            },
        )

    /** Parses one statement, or refuses it with the parser's message. */
    private fun guard(sql: String): SqlCheck =
        try {
            // The adapter says whether backslashes escape inside string literals, so quotes are
            // read as this database reads them.
            StatementGuard.check(sql, adapter.backslashEscapes)
        } catch (e: DataSourceException) {
            throw SessionRefusal(e.message)
        }

    /** The database's plan for [check], one line per row; none for schema statements. */
    private suspend fun plan(check: SqlCheck): String? {
        // Schema statements are not planned, so they pass check_sql and propose_sql without a
        // database check.
        if (check.kind == StatementKind.SCHEMA) return null
        return try {
            // Nulls are dropped from each plan row, and the cells are joined with spaces, one row
            // per line.
            read { c -> adapter.plan(c, check.sql) { sql -> rows(c, sql, PLAN_ROWS) }.joinToString("\n") { it.filterNotNull().joinToString(" ") } }
        } catch (refusal: SessionRefusal) {
            // read() already turns database errors into refusals; this one adds that the database,
            // not the parser, rejected the statement.
            throw SessionRefusal("The database rejected it: ${refusal.message}")
        }
    }

    /** Splits schema.table; a bare name is looked up in every schema and must be in exactly one. */
    private suspend fun locate(name: String): Pair<String, String> {
        // Surrounding double quotes and backticks are stripped. "public.orders" gives ("public",
        // "orders") as written, with no check that it exists. One part, or three or more, falls
        // through to a lookup of the last part.
        val parts = name.split('.').map { it.trim().trim('"', '`') }
        if (parts.size == 2) return parts[0] to parts[1]
        val t = parts.last()
        val found =
            read { c ->
                adapter.schemas(c)
                    .filter { s -> adapter.tables(c, s).any { it.name.equals(t, ignoreCase = true) } }
                    .map { s -> s to adapter.tables(c, s).first { it.name.equals(t, ignoreCase = true) }.name }
            }
        // A name found in two schemas is refused rather than guessed, and the refusal lists the
        // schemas to choose from.
        return when (found.size) {
            0 -> throw SessionRefusal("No table is named $t. Use list_tables or find_columns.")
            1 -> found.single()
            else -> throw SessionRefusal("$t is in ${found.size} schemas (${found.joinToString { it.first }}): name it schema.table.")
        }
    }

    /** Runs [block] on a connection; database errors become refusals with the first line of their message. */
    private suspend fun <T> read(block: (Connection) -> T): T =
        try {
            connections.withConnection(resolved, block)
        } catch (e: DataSourceException) {
            throw SessionRefusal(e.message)
        } catch (e: SQLException) {
            // Only the first line of the driver's message is passed on; an empty message becomes a
            // fixed one.
            throw SessionRefusal(e.message?.lineSequence()?.firstOrNull()?.trim().orEmpty().ifEmpty { "The database refused it." })
        }

    private fun rows(
        c: Connection,
        sql: String,
        max: Int,
    ): List<List<String?>> =
        c.createStatement().use { s ->
            s.queryTimeout = READ_SECONDS
            // The driver stops at max rows, and the query gives up after READ_SECONDS.
            s.setMaxRows(max)
            s.executeQuery(sql).use { table(it, max) }
        }

    /** Up to [max] rows as text; binary values and long texts are shown by their size only. */
    private fun table(
        rs: ResultSet,
        max: Int,
    ): List<List<String?>> {
        val n = rs.metaData.columnCount
        val out = mutableListOf<List<String?>>()
        // The size is checked first, so the cursor is not moved past the last row kept.
        while (out.size < max && rs.next()) {
            out += (1..n).map { i ->
                val v = rs.getObject(i)
                // getObject tells null and binary values apart; anything else is read again as
                // text.
                when (v) {
                    null -> null
                    is ByteArray -> "<${v.size} bytes>"
                    else ->
                        rs.getString(i)?.let {
                            // With LONG_VALUE at 200, a 5000-character value shows as "<text of
                            // 5000 characters>".
                            if (it.length > LONG_VALUE) "<text of ${it.length} characters>" else it
                        }
                }
            }
        }
        return out
    }

    private fun line(c: ColumnInfo): String =
        buildString {
            append(c.name).append(' ').append(c.type)
            if (c.key != null) append(" PK")
            // NOT NULL is left off key columns, which are already marked PK.
            if (!c.nullable && c.key == null) append(" NOT NULL")
            c.references?.let { append(" → ").append(it) }
        }

    /**
     * PAGE is table names per page, DISTINCT the values peek_values shows, SAMPLE the rows
     * run_read shows, PLAN_ROWS the plan rows kept, READ_SECONDS the query timeout, LONG_VALUE the
     * longest text shown in full.
     */
    private companion object {
        const val PAGE = 300
        const val DISTINCT = 30
        const val SAMPLE = 20
        const val PLAN_ROWS = 200
        const val READ_SECONDS = 15
        const val LONG_VALUE = 200
    }
}
