/*
 * Defines the tools a model session can call against one resolved database. Each tool pairs a JSON
 * parameter schema with a suspend handler that reads its arguments, queries through the connection
 * manager and returns plain text. Handlers share two helpers: read, which turns data-source and
 * SQL errors into SessionRefusal, and guard, which parses a statement before it is planned or
 * executed. Each browse, check, peek or read handler that succeeds appends a line to looked, and
 * proposing copies that list into the WrittenSql held in proposed. The peek flag decides whether
 * the value-peeking and read-running tools are offered at all.
 */
package com.altatix.datasource.agent

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionTool
import com.altatix.ai.session.ToolArgs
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
import tools.jackson.databind.JsonNode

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
    @Volatile
    var proposed: WrittenSql? = null
        private set
    /**
     * A copy-on-write list lets handlers of tools marked parallel append at the same time, while
     * proposeSql takes a stable snapshot with toList.
     */
    val looked = CopyOnWriteArrayList<String>()
    private val adapter = resolved.sql
    /**
     * When false, proposeSql refuses every statement kind other than READ, schema changes
     * included.
     */
    private val writes = resolved.profile.writes

    /**
     * listOfNotNull drops the two null entries when peek is false, which leaves five tools; with
     * peek there are seven, in the order written here.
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

    /**
     * Only table is required elsewhere; here every property is optional, so an empty argument
     * object lists every schema from page 1.
     */
    internal fun listTables(): SessionTool =
        SessionTool(
            name = "list_tables",
            description =
                "List tables and views by name, in one schema or all, optionally only those whose names " +
                    "contain one of [words]. Paged, $PAGE names a page.",
            parameters =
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
            action = { listTables(it) },
        )

    /**
     * The table argument may be schema.table or a bare name, which locate resolves.
     */
    private fun describeTable() =
        SessionTool(
            name = "describe_table",
            description =
                "A table's columns with types, primary key (PK), NOT NULL and what each key column points to " +
                    "(→). Name it schema.table.",
            parameters =
                JsonObjectSchema.builder()
                    .addStringProperty("table", "schema.table, or a table name when it is unique.")
                    .required("table")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { describeTable(it) },
        )

    /**
     * Unlike list_tables, words is required here, and the handler also refuses an empty list.
     */
    private fun findColumns() =
        SessionTool(
            name = "find_columns",
            description =
                "Find columns whose names contain any of [words], in every table: which table holds an email, a " +
                    "status, a created time.",
            parameters =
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
            action = { findColumns(it) },
        )

    /**
     * Marked readOnly even though the statement may be a write, because the handler only parses
     * and plans it.
     */
    private fun checkSql() =
        SessionTool(
            name = "check_sql",
            description =
                "Ask the database to plan a statement without running it: says whether it is valid against " +
                    "the real schema (and its plan), or the database's error.",
            parameters =
                JsonObjectSchema.builder()
                    .addStringProperty("sql", "One statement, values written as literals.")
                    .required("sql")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { checkSql(it) },
        )

    /**
     * Offered only when peek is true.
     */
    private fun peekValues() =
        SessionTool(
            name = "peek_values",
            description =
                "A column's most common values with their counts, to write a filter with the values really " +
                    "stored ('paid', not 'PAID'). Up to $DISTINCT values.",
            parameters =
                JsonObjectSchema.builder()
                    .addStringProperty("table", "schema.table")
                    .addStringProperty("column", "The column.")
                    .required("table", "column")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { peekValues(it) },
        )

    /**
     * Offered only when peek is true. The handler refuses anything that guard does not classify as
     * READ.
     */
    private fun runRead() =
        SessionTool(
            name = "run_read",
            description =
                "Run a read and see its first $SAMPLE rows: to check a join or an answer's shape before " +
                    "proposing it. Reads only.",
            parameters =
                JsonObjectSchema.builder()
                    .addStringProperty("sql", "One read statement.")
                    .required("sql")
                    .build(),
            readOnly = true,
            parallel = true,
            action = { runRead(it) },
        )

    /**
     * This is the only tool here with ends = true, and it is not marked readOnly or parallel.
     */
    private fun proposeSql() =
        SessionTool(
            name = "propose_sql",
            description =
                "Give the person your statement: it goes into their editor, checked against the database " +
                    "first. Call it once you are sure; it ends your turn.",
            parameters =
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
            action = { proposeSql(it) },
        )

    /** Lists tables, optionally in one schema and filtered by words, 300 to a page. */
    private suspend fun listTables(args: JsonNode): String {
        val schema = ToolArgs.text(args, "schema")
        val words = ToolArgs.list(args, "words").map { it.lowercase() }
        // A missing page, or one below 1, becomes 1. A page past the last one yields just the
        // header, with no names.
        val page = (ToolArgs.int(args, "page") ?: 1).coerceAtLeast(1)

        val names = read { conn ->
            val schemas = adapter.schemas(conn).filter { schema == null || it.equals(schema, ignoreCase = true) }
            if (schemas.isEmpty()) {
                // The refusal lists the schemas that do exist so the model can retry. It is raised
                // whenever the schema filter leaves nothing.
                throw SessionRefusal("There is no schema \"$schema\". Schemas: ${adapter.schemas(conn).joinToString()}.")
            }
            // Each entry reads like "sales.orders" or "sales.v_orders (view)". The word filter
            // below matches against this whole text, including the schema and the view suffix.
            schemas.flatMap { s ->
                adapter.tables(conn, s).map { "$s.${it.name}" + if (it.kind == "view") " (view)" else "" }
            }
        }.filter { name -> words.isEmpty() || words.any { name.lowercase().contains(it) } }

        // Ceiling division: 601 names give (601 + 299) / 300 = 3 pages, and no names still give 1
        // page.
        val pages = maxOf(1, (names.size + PAGE - 1) / PAGE)
        // For page 2 this skips the first 300 names and keeps the next 300.
        val shown = names.drop((page - 1) * PAGE).take(PAGE)
        val matching = if (words.isNotEmpty()) " matching " + words.joinToString() else ""
        // The looked entry records the total matched, not the size of the page shown.
        looked += "Listed ${names.size} tables$matching"
        return buildString {
            appendLine("${names.size} tables$matching; page $page of $pages.")
            shown.forEach { appendLine(it) }
            if (page < pages) append("More on page ${page + 1}.")
        }.trimEnd()
    }

    /** Describe one table - its columns. */
    private suspend fun describeTable(args: JsonNode): String {
        // A name without a dot makes locate take its own connection to search every schema.
        val (schema, table) = locate(ToolArgs.required(args, "table"))
        val columns = read { adapter.columns(it, schema, table) }
        // An empty list can come from a misspelled schema.table, because locate accepts any
        // two-part name without checking it exists.
        if (columns.isEmpty()) {
            throw SessionRefusal("$schema.$table has no columns this account can see.")
        }
        looked += "Described $schema.$table"
        return buildString {
            append("$schema.$table: ${columns.size} columns.\n")
            // Each column is formatted by line, one per row under the count header.
            append(columns.joinToString("\n") { c -> line(c) })
        }
    }

    /** Find columns whose names contain any of the given words, across every schema. */
    private suspend fun findColumns(args: JsonNode): String {
        val words = ToolArgs.list(args, "words").map { it.lowercase() }
        // Refused before any connection is taken.
        if (words.isEmpty()) throw SessionRefusal("Give at least one word.")

        // One connection scans every schema's columns. A hit is a case-insensitive substring match
        // on the column name, emitted as "schema.table.column type".
        val hits =
            read { conn ->
                adapter.schemas(conn).flatMap { schema ->
                    adapter.allColumns(conn, schema).flatMap { (table, columns) ->
                        columns
                            .filter { c -> words.any { it in c.name.lowercase() } }
                            .map { c -> "$schema.$table.${c.name} ${c.type}" }
                    }
                }
            }

        looked += "Found ${hits.size} columns named like ${words.joinToString()}"
        return if (hits.isEmpty()) {
            "No column's name contains ${words.joinToString(" or ")}."
        } else {
            "${hits.size} columns:\n${hits.joinToString("\n")}"
        }
    }

    /**
     * Check a statement and show its plan.
     *
     * A statement that changes the schema has no plan, so only the parser's
     * reading of it is reported.
     */
    private suspend fun checkSql(args: JsonNode): String {
        // An unparseable statement is refused here, so plan never sees it.
        val check = guard(ToolArgs.required(args, "sql"))
        // plan gets the check that guard returns, so guard runs first; a null plan marks a schema
        // change.
        val plan = plan(check)
        looked += "Checked a ${check.verb}"

        return buildString {
            // The parser's warning, if any, is appended as " Note: ..." on the same line.
            append("Valid ${check.kind.id} statement (${check.verb}).${check.warning?.let { " Note: $it" }.orEmpty()}\n")
            if (plan == null) {
                append("A schema change cannot be planned; the parser read it.")
            } else {
                append("Plan:\n$plan")
            }
        }.trimEnd()
    }

    /**
     * Shows the most common distinct values of one column, grouped and counted,
     * up to 30 of them.
     */
    private suspend fun peekValues(args: JsonNode): String {
        val (schema, table) = locate(ToolArgs.required(args, "table"))
        val column = ToolArgs.required(args, "column")

        val columns = read { conn -> adapter.columns(conn, schema, table) }
        // The column is matched case-insensitively, and known.name then gives the stored spelling,
        // so the SQL below is built from the catalogue's name rather than the raw argument.
        val known = columns.firstOrNull { it.name.equals(column, ignoreCase = true) }
            ?: throw SessionRefusal("$schema.$table has no column $column.")
        // qualified and quote come from the adapter, so identifier quoting follows this database's
        // rules.
        val from = adapter.qualified(schema, table)
        val col = adapter.quote(known.name)

        // Asks for DISTINCT + 1 = 31 groups, and maxRows is set to the same number. A 31st row
        // only signals that more than 30 distinct values exist.
        val rows = read { conn ->
            rows(
                conn,
                "SELECT $col, count(*) FROM $from GROUP BY $col ORDER BY count(*) DESC LIMIT ${DISTINCT + 1}",
                DISTINCT + 1,
            )
        }
        looked += "Peeked at $schema.$table.${known.name}"
        val shown = rows.take(DISTINCT)
        return buildString {
            // For example, 31 rows read give "More than 30 distinct values; the 30 most common",
            // while 5 rows give "5 distinct values".
            val header = if (rows.size > DISTINCT) "More than $DISTINCT distinct values; the $DISTINCT most common"
            else "${rows.size} distinct values"
            appendLine("$header of $schema.$table.${known.name}, with counts:")
            // The first cell is the value, with a NULL group shown as NULL; the second cell is its
            // count.
            shown.forEach { appendLine("${it[0] ?: "NULL"} — ${it[1]}") }
        }.trimEnd()
    }

    /**
     * Runs a read and returns a short text result for the model. Only reads
     * are allowed; any other statement is refused with a [SessionRefusal].
     */
    private suspend fun runRead(args: JsonNode): String {
        // Parsing also classifies the statement, and that classification is what the READ check
        // below relies on.
        val check = guard(ToolArgs.required(args, "sql"))
        // The refusal comes before read, so no statement runs.
        if (check.kind != StatementKind.READ) {
            throw SessionRefusal("run_read runs reads only. Check a write with check_sql, then propose it.")
        }
        // A prepared statement runs check.sql, the text returned by the guard, with the same
        // 15-second timeout as the other queries.
        val (columns, rows, more) = read { c ->
            c.prepareStatement(check.sql).use { s ->
                s.queryTimeout = READ_SECONDS
                // Fetch up to 21: the extra row tells whether there are more than 20.
                s.maxRows = SAMPLE + 1
                s.executeQuery().use { rs ->
                    val names = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                    // Read at most 21 rows and show the first 20.
                    val all = table(rs, SAMPLE + 1)
                    // For example, 21 rows read give 20 shown and more = true; 7 rows give 7 shown
                    // and more = false.
                    Triple(names, all.take(SAMPLE), all.size > SAMPLE)
                }
            }
        }
        // For example, "Ran a read (20+ rows)" when the extra row was present.
        looked.add("Ran a read (${rows.size}${if (more) "+" else ""} rows)")

        val out = StringBuilder()
        // This yields either "20 or more rows; the first 20." or a plain count such as "7 rows.",
        // followed by the column labels and the rows joined with " | ".
        out.append("${rows.size}${if (more) " or more" else ""} rows${if (more) "; the first $SAMPLE" else ""}.").append('\n')
        out.append(columns.joinToString(" | ")).append('\n')
        rows.forEach { row -> out.append(row.joinToString(" | ") { it ?: "NULL" }).append('\n') }
        return out.toString().trimEnd()
    }

    /**
     * Checks the SQL and stores it as the proposal for the person's editor; a
     * statement other than a read is refused when writes are not allowed.
     */
    private suspend fun proposeSql(args: JsonNode): String {
        val check = guard(ToolArgs.required(args, "sql"))
        // Reads pass whatever the profile allows. Any other kind, schema changes included, needs
        // writes to be true.
        if (check.kind != StatementKind.READ && !writes) {
            throw SessionRefusal(
                resolved.profile.name +
                    " is read-only: propose the SELECT that shows the rows this would change, and say so in the explanation."
            )
        }
        // A database rejection throws here, so a statement the database cannot plan is never
        // stored. A schema statement gets a null plan, which becomes checked = false.
        val plan = plan(check)
        // The schema marks explanation as required, but a missing one still becomes an empty
        // string rather than a refusal.
        val explanation = ToolArgs.text(args, "explanation").orEmpty()
        // Each successful call replaces the previous proposal. looked is copied at this moment, so
        // entries added later do not reach it.
        proposed = WrittenSql(
            sql = check.sql,
            explanation = explanation,
            kind = check.kind,
            tables = ToolArgs.list(args, "tables"),
            looked = looked.toList(),
            checked = plan != null,
            warning = check.warning,
        )
        return "Proposed a ${check.kind.id} statement; it is in the person's editor."
    }

    /** Parses one statement, or refuses it with the parser's message. */
    private fun guard(sql: String): SqlCheck =
        try {
            // The adapter's backslashEscapes setting is handed to the parser along with the text.
            // A DataSourceException from the parser becomes a refusal carrying its message.
            StatementGuard.check(sql, adapter.backslashEscapes)
        } catch (e: DataSourceException) {
            throw SessionRefusal(e.message)
        }

    /** The database's plan for [check], one line per row; none for schema statements. */
    private suspend fun plan(check: SqlCheck): String? {
        // Schema statements take no connection at all.
        if (check.kind == StatementKind.SCHEMA) return null
        return try {
            // adapter.plan gets a callback that runs its plan query through rows, capped at
            // PLAN_ROWS = 200. Each row's non-null cells are joined with spaces, and rows are
            // joined with newlines.
            read { c -> adapter.plan(c, check.sql) { sql -> rows(c, sql, PLAN_ROWS) }.joinToString("\n") { it.filterNotNull().joinToString(" ") } }
        } catch (refusal: SessionRefusal) {
            // Refusals raised inside read, such as a database error while planning, are re-raised
            // with this prefix.
            throw SessionRefusal("The database rejected it: ${refusal.message}")
        }
    }

    /** Splits schema.table; a bare name is looked up in every schema and must be in exactly one. */
    private suspend fun locate(name: String): Pair<String, String> {
        // Surrounding spaces, double quotes and backticks are stripped from each part, so
        // "\"sales\".\"orders\"" becomes sales and orders. Three or more parts fall through to a
        // lookup by the last one.
        val parts = name.split('.').map { it.trim().trim('"', '`') }
        if (parts.size == 2) return parts[0] to parts[1]
        val t = parts.last()
        val found =
            read { c ->
                adapter.schemas(c)
                    .filter { s -> adapter.tables(c, s).any { it.name.equals(t, ignoreCase = true) } }
                    .map { s -> s to adapter.tables(c, s).first { it.name.equals(t, ignoreCase = true) }.name }
            }
        // Zero matches and more than one match are both refused, with a hint that names the
        // remedy.
        return when (found.size) {
            0 -> throw SessionRefusal("No table is named $t. Use list_tables or find_columns.")
            1 -> found.single()
            else -> throw SessionRefusal("$t is in ${found.size} schemas (${found.joinToString { it.first }}): name it schema.table.")
        }
    }

    /** Runs [block] on a connection; database errors become refusals with the first line of their message. */
    private suspend fun <T> read(block: (Connection) -> T): T =
        try {
            // Every handler's database access goes through this call, each time taking its own
            // connection from the manager.
            connections.withConnection(resolved, block)
        } catch (e: DataSourceException) {
            throw SessionRefusal(e.message)
        } catch (e: SQLException) {
            // Only the first line of a driver message is kept, trimmed. A null or blank message
            // becomes the fixed fallback text.
            throw SessionRefusal(e.message?.lineSequence()?.firstOrNull()?.trim().orEmpty().ifEmpty { "The database refused it." })
        }

    private fun rows(
        c: Connection,
        sql: String,
        max: Int,
    ): List<List<String?>> =
        c.createStatement().use { s ->
            s.queryTimeout = READ_SECONDS
            // maxRows limits what the driver returns, and table stops at the same max as well.
            s.maxRows = max
            s.executeQuery(sql).use { table(it, max) }
        }

    /** Up to [max] rows as text; binary values and long texts are shown by their size only. */
    private fun table(
        rs: ResultSet,
        max: Int,
    ): List<List<String?>> {
        val n = rs.metaData.columnCount
        val out = mutableListOf<List<String?>>()
        // out.size is tested before rs.next(), so the cursor is never advanced past max rows.
        while (out.size < max && rs.next()) {
            out += (1..n).map { i ->
                val v = rs.getObject(i)
                // getObject is used only to detect null and byte arrays. Other values are read
                // again with getString, so a 250-character text becomes "<text of 250
                // characters>".
                when (v) {
                    null -> null
                    is ByteArray -> "<${v.size} bytes>"
                    else ->
                        rs.getString(i)?.let {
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
            // A non-null key marks the column PK, and NOT NULL is then left out for it.
            if (c.key != null) append(" PK")
            if (!c.nullable && c.key == null) append(" NOT NULL")
            // When references is set, the column is shown as pointing to it after " → ".
            c.references?.let { append(" → ").append(it) }
        }

    /**
     * PAGE is names per list_tables page, DISTINCT the groups peek_values shows, SAMPLE the rows
     * run_read shows, PLAN_ROWS the plan rows read, READ_SECONDS the JDBC query timeout in
     * seconds, and LONG_VALUE the longest text shown whole.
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
