/*
 * Checks StatementGuard.check, which takes one SQL text plus a flag for whether a backslash
 * escapes a quote, and either throws a DataSourceException or returns the single statement with
 * its kind, leading verb, a parsed flag and an optional warning. The tests cover where statements
 * end, how the kind is found with and without parsing, the warning for an unguarded update, and
 * how the backslash flag moves the end of a string literal.
 */
package com.altatix.datasource.query

import com.altatix.datasource.DataSourceException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatementGuardTest {
    /**
     * Every refusal here must be a DataSourceException with status 400 and code BAD_REQUEST.
     * Backslash escapes default to off, as in most calls below.
     */
    private fun refused(sql: String, backslashEscapes: Boolean = false) {
        val e = assertThrows(DataSourceException::class.java) { StatementGuard.check(sql, backslashEscapes) }
        assertEquals(400, e.status)
        assertEquals(DataSourceException.BAD_REQUEST, e.code)
    }

    @Test
    fun takesOneStatementOnly() {
        // Two statements are refused. So is empty text, and so is text made only of semicolons and
        // comments, because no statement is left.
        refused("select 1; select 2")
        refused("")
        refused(" ; -- nothing\n /* here */ ;")
        // A semicolon inside quotes or a comment is not a boundary; the trailing one is dropped.
        val quoted = "select ';', \"a;b\", `c;d` /* ; */ -- ;"
        assertEquals(quoted, StatementGuard.check(quoted, false).sql)
        // Surrounding whitespace and the final semicolon are trimmed from the returned sql.
        assertEquals("select 1", StatementGuard.check("  select 1 ;  \n", false).sql)
        // A comment after the final semicolon is dropped with it.
        assertEquals("select 1", StatementGuard.check("select 1; -- done", false).sql)
    }

    @Test
    fun tellsTheKind() {
        // A WITH query counts as READ, its verb is WITH rather than SELECT, and it parses.
        val read = StatementGuard.check("with a as (select 1 as x) select x from a", false)
        assertEquals(StatementKind.READ, read.kind)
        assertEquals("WITH", read.verb)
        assertTrue(read.parsed)
        val write = StatementGuard.check("insert into t (a) values (?)", false)
        assertEquals(StatementKind.WRITE, write.kind)
        assertEquals("INSERT", write.verb)
        // A leading block comment is skipped before the verb is read.
        val schema = StatementGuard.check("/* new */ create table t (a int)", false)
        assertEquals(StatementKind.SCHEMA, schema.kind)
        assertEquals("CREATE", schema.verb)
    }

    @Test
    fun fallsBackToTheFirstWord() {
        val pragma = StatementGuard.check("pragma table_info(t)", false)
        assertEquals(StatementKind.READ, pragma.kind)
        assertEquals("PRAGMA", pragma.verb)
        assertFalse(pragma.parsed)
        val copy = StatementGuard.check("copy t from stdin", false)
        assertEquals(StatementKind.WRITE, copy.kind)
        assertFalse(copy.parsed)
        assertEquals(StatementKind.SCHEMA, StatementGuard.check("vacuum", false).kind)
    }

    @Test
    fun warnsOfAnUpdateWithoutWhere() {
        // UPDATE and DELETE without WHERE carry a warning; with a WHERE clause there is none.
        assertNotNull(StatementGuard.check("update t set a = ?", false).warning)
        assertNotNull(StatementGuard.check("delete from t", false).warning)
        assertNull(StatementGuard.check("update t set a = ? where id = ?", false).warning)
    }

    @Test
    fun followsTheBackslashRule() {
        // With escapes on, the backslash keeps the quote inside the literal, so the semicolon
        // belongs to the string and nothing is split. Each Kotlin \\ here is one backslash.
        val literal = StatementGuard.check("select 'a\\';b'", true)
        assertEquals("select 'a\\';b'", literal.sql)
        assertTrue(literal.parsed)
        // With escapes off, the literal closes right after the backslash, so the semicolon ends a
        // first statement and select 1 makes a second one.
        refused("select 'a\\'; select 1", backslashEscapes = false)
    }
}
