/*
 * Checks RedisCommands: split breaks a console line into arguments, and parse names the command,
 * classifies it as read or write, and refuses some commands with 422 DATABASE_REFUSED.
 */
package com.altatix.datasource.redis

import com.altatix.datasource.Fixtures.refused
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RedisCommandsTest {
    @Test
    fun `split groups quotes and reads escapes in double quotes`() {
        // Inside double quotes the escapes are decoded. Single quotes keep the backslash as
        // written, and '' yields an empty argument.
        assertEquals(listOf("SET", "a b", "x\nA\"", "c\\d", ""), RedisCommands.split("""  SET "a b" "x\n\x41\"" 'c\d' '' """))
        // An unclosed quote is refused with 400 DATABASE_REQUEST.
        refused(400, "DATABASE_REQUEST") { RedisCommands.split("GET \"k") }
    }

    @Test
    fun `parse names, classifies and refuses commands`() {
        // A two-word command name is upper-cased and joined into one name, while its arguments
        // keep their case.
        assertEquals(RedisCommand("MEMORY USAGE", listOf("k"), RedisCommandKind.READ), RedisCommands.parse("memory usage k"))
        assertEquals(RedisCommand("HSET", listOf("h", "f", "v"), RedisCommandKind.WRITE), RedisCommands.parse("hset h f v"))
        // The refusal for KEYS points to SCAN 0 MATCH with the same pattern.
        assertTrue("SCAN 0 MATCH user:*" in refused(422, "DATABASE_REFUSED") { RedisCommands.parse("KEYS user:*") }.message)
        assertTrue(refused(422, "DATABASE_REFUSED") { RedisCommands.parse("FLUSHALL") }.message.startsWith("FLUSHALL is not run here"))
        refused(400, "DATABASE_REQUEST") { RedisCommands.parse("   ") }
    }
}
