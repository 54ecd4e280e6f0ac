package com.altatix.datasource.query

import com.altatix.datasource.DataSourceException
import net.sf.jsqlparser.JSQLParserException
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.DescribeStatement
import net.sf.jsqlparser.statement.ExplainStatement
import net.sf.jsqlparser.statement.ShowColumnsStatement
import net.sf.jsqlparser.statement.ShowStatement
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.delete.Delete
import net.sf.jsqlparser.statement.execute.Execute
import net.sf.jsqlparser.statement.insert.Insert
import net.sf.jsqlparser.statement.merge.Merge
import net.sf.jsqlparser.statement.select.Select
import net.sf.jsqlparser.statement.show.ShowIndexStatement
import net.sf.jsqlparser.statement.show.ShowTablesStatement
import net.sf.jsqlparser.statement.update.Update
import net.sf.jsqlparser.statement.upsert.Upsert

/**
 * Takes one statement from the text a person or agent wrote, and says what kind it is.
 */
object StatementGuard {
    private val READS = setOf("SELECT", "WITH", "SHOW", "EXPLAIN", "DESCRIBE", "DESC", "VALUES", "TABLE", "PRAGMA")
    private val WRITES = setOf("INSERT", "UPDATE", "DELETE", "MERGE", "UPSERT", "REPLACE", "COPY", "CALL")
    private const val NO_WHERE = "It has no WHERE, so it changes every row of the table."

    /**
     * Refuses empty text and more than one statement with 400. With [backslashEscapes], a backslash inside single
     * quotes escapes the next character.
     */
    fun check(sql: String, backslashEscapes: Boolean): SqlCheck {
        val found = statements(sql, backslashEscapes)
        if (found.isEmpty()) throw DataSourceException(400, DataSourceException.BAD_REQUEST, "There is no statement to run.")
        if (found.size > 1) {
            throw DataSourceException(400, DataSourceException.BAD_REQUEST, "Only one statement can run at a time.")
        }
        val (statement, verb) = found[0]
        val parsed =
            try {
                CCJSqlParserUtil.parse(statement) { it.withBackslashEscapeCharacter(backslashEscapes) }
            } catch (e: JSQLParserException) {
                null
            }
        // A statement the parser cannot read is judged by its first word; an unknown word is never a read.
        val kind =
            when {
                parsed != null -> kindOf(parsed)
                verb in READS -> StatementKind.READ
                verb in WRITES -> StatementKind.WRITE
                else -> StatementKind.SCHEMA
            }
        val everyRow = (parsed is Update && parsed.where == null) || (parsed is Delete && parsed.where == null)
        return SqlCheck(statement, kind, verb, parsed != null, if (everyRow) NO_WHERE else null)
    }

    private fun kindOf(statement: Statement): StatementKind =
        when (statement) {
            is Select, is ExplainStatement, is DescribeStatement, is ShowStatement, is ShowColumnsStatement,
            is ShowTablesStatement, is ShowIndexStatement -> StatementKind.READ
            is Insert, is Update, is Delete, is Merge, is Upsert, is Execute -> StatementKind.WRITE
            else -> StatementKind.SCHEMA
        }

    /**
     * The statements in [sql], each trimmed and paired with its first word in upper case. Semicolons inside quotes
     * and comments do not split, and pieces holding only comments are left out.
     */
    private fun statements(sql: String, backslashEscapes: Boolean): List<Pair<String, String>> {
        val found = mutableListOf<Pair<String, String>>()
        var start = 0
        // Null until the piece has something outside comments; empty until a word is seen.
        var verb: String? = null
        var i = 0
        while (i < sql.length) {
            val c = sql[i]
            when {
                sql.startsWith("--", i) -> i = sql.indexOf('\n', i).let { if (it < 0) sql.length else it }
                sql.startsWith("/*", i) -> i = sql.indexOf("*/", i + 2).let { if (it < 0) sql.length else it + 1 }
                c == ';' -> {
                    verb?.let { found += sql.substring(start, i).trim() to it }
                    start = i + 1
                    verb = null
                }
                c.isWhitespace() -> {}
                else -> {
                    if (verb.isNullOrEmpty()) verb = sql.substring(i).takeWhile { it.isLetter() }.uppercase()
                    if (c == '\'' || c == '"' || c == '`') i = closing(sql, i, backslashEscapes)
                }
            }
            i++
        }
        verb?.let { found += sql.substring(start).trim() to it }
        return found
    }

    /** The index of the quote that closes the one at [open], or the end of [sql]. A doubled quote reopens. */
    private fun closing(sql: String, open: Int, backslashEscapes: Boolean): Int {
        val quote = sql[open]
        var i = open + 1
        while (i < sql.length && sql[i] != quote) {
            // Skips the escaped character.
            if (quote == '\'' && backslashEscapes && sql[i] == '\\') i++
            i++
        }
        return i
    }
}
