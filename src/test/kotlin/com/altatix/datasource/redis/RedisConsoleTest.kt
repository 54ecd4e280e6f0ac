package com.altatix.datasource.redis

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.notification.Notifier
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import redis.clients.jedis.Jedis
import redis.clients.jedis.StreamEntryID

/** Runs against the Redis on this machine, in database 9, which it empties first. */
class RedisConsoleTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun seed() {
        // This writes seven named keys plus k:0 to k:299, which is the 307 keys the listing test
        // counts.
        Jedis("127.0.0.1", 6379).use { r ->
            r.select(DB)
            r.flushDB()
            r.set("s", "hello")
            // The 60,000 ms expiry puts the ttlMillis of s within 1..60000. Keys without an
            // expiry, like h, report -1.
            r.pexpire("s", 60_000)
            r.hset("h", mapOf("a" to "1", "b" to "2"))
            // At 150 items, the list is too long for one page, so reading l returns a next cursor.
            r.rpush("l", *(0 until 150).map { "item$it" }.toTypedArray())
            r.sadd("st", "x", "y")
            r.zadd("z", mapOf("low" to 1.0, "high" to 2.5))
            r.xadd("x", StreamEntryID("1-1"), mapOf("f" to "v"))
            // A key and value of three raw bytes, which the console reports as binary with length
            // 3.
            r.set("bin".toByteArray(), byteArrayOf(0xff.toByte(), 0xfe.toByte(), 0))
            // Enough keys that the list takes more than one page.
            (0 until 300).forEach { r.set("k:$it", "$it") }
        }
    }

    @Test
    fun `lists keys, opens one, runs a line`() = runBlocking {
        val connections = ConnectionManager.create(dir, { null }, Notifier.NONE)
        // The connection allows writes so that the confirmed SET below can run.
        val id = connections.create(redis(writes = true)).id
        val console = RedisConsole(connections)

        // Every page until the cursor comes back to 0.
        suspend fun all(match: String? = null): List<RedisKey> {
            val keys = mutableListOf<RedisKey>()
            // Starting at cursor "0" with done false makes the loop fetch at least once. The loop
            // stops when a page reports done.
            var page = RedisKeyPage(emptyList(), "0", done = false)
            while (!page.done) {
                page = console.keys(id, page.cursor, match)
                assertTrue(page.server!!.startsWith("Redis "))
                keys += page.keys
            }
            return keys
        }
        val keys = all()
        // The count uses a set because a Redis SCAN may return the same key more than once.
        assertEquals(307, keys.map { it.key }.toSet().size)
        val types = keys.associate { it.key to it.type }
        assertEquals(listOf("string", "hash", "list", "set", "zset", "stream"), listOf("s", "h", "l", "st", "z", "x").map { types[it] })
        assertTrue(keys.first { it.key == "s" }.ttlMillis in 1..60_000)
        assertEquals(-1L, keys.first { it.key == "h" }.ttlMillis)
        // A pattern with no wildcard matches only that exact key, so k:70 and the like are left
        // out.
        assertEquals(listOf("k:7"), all("k:7").map { it.key })

        val s = console.key(id, "s")
        assertEquals(RedisValue("text", text = "hello"), s.value)
        assertEquals(5L, s.size)
        assertTrue(s.memory!! > 0)
        val bin = console.key(id, "bin").value!!
        assertTrue(bin.binary)
        assertEquals(3L, bin.length)
        assertEquals(setOf("a" to "1", "b" to "2"), console.key(id, "h").entries.map { it.field to it.value.text }.toSet())
        val l = console.key(id, "l")
        assertEquals(150L, l.size)
        // The first page of l stops before index 100 and gives "100" as the cursor. Reading from
        // it starts at item100 and reaches the end, so next is null.
        assertEquals("100", l.next)
        val rest = console.key(id, "l", l.next!!)
        assertEquals(100L to "item100", rest.entries.first().let { it.index to it.value.text })
        assertNull(rest.next)
        // Sorted set entries come in ascending score order, with scores shown as text ("1",
        // "2.5").
        assertEquals(listOf("low" to "1", "high" to "2.5"), console.key(id, "z").entries.map { it.value.text to it.score })
        // A stream entry uses its ID as the field, and its value items are the field and value
        // pairs in flat order.
        val x = console.key(id, "x").entries.single()
        assertEquals("1-1", x.field)
        assertEquals(listOf("f", "v"), x.value.items!!.map { it.text })
        val missing = console.key(id, "nope")
        assertFalse(missing.exists)
        assertEquals("none", missing.type)

        // Replies are typed: integer for LLEN, nil for a missing key, error for a command on the
        // wrong type, and an array of two for HMGET even though field zz is absent.
        assertEquals(RedisValue("integer", text = "150"), console.run(id, RedisRequest("LLEN l")).reply)
        assertEquals("nil", console.run(id, RedisRequest("GET nope")).reply.kind)
        assertEquals("error", console.run(id, RedisRequest("LLEN s")).reply.kind)
        assertEquals(2, console.run(id, RedisRequest("HMGET h a zz")).reply.items!!.size)
        // SET is a write, so it needs confirmWrite. The quoting gives a key with a space in it and
        // a value with a space in it.
        val set = console.run(id, RedisRequest("SET \"new key\" 'a b'", confirmWrite = true))
        assertEquals(RedisCommandKind.WRITE, set.kind)
        assertEquals("OK", set.reply.text)
        assertEquals("a b", console.run(id, RedisRequest("GET \"new key\"")).reply.text)
        assertEquals("integer", console.run(id, RedisRequest("MEMORY USAGE s")).reply.kind)
    }

    @Test
    fun `refuses writes it may not run and commands it does not run`() = runBlocking {
        val connections = ConnectionManager.create(dir, { null }, Notifier.NONE)
        val readOnly = connections.create(redis(writes = false)).id
        val writable = connections.create(redis(writes = true)).id
        val console = RedisConsole(connections)

        // Runs the suspending call inside assertThrows and returns the status and code of the
        // failure.
        fun refused(id: String, line: String, confirm: Boolean = false) =
            assertThrows<DataSourceException> { runBlocking { console.run(id, RedisRequest(line, confirm)) } }.let { it.status to it.code }

        // A read-only connection refuses a write with 403 even when the write is confirmed. A
        // writable connection refuses an unconfirmed write with 409. KEYS and CONFIG are refused
        // with 422.
        assertEquals(403 to "DATABASE_READ_ONLY", refused(readOnly, "SET s x", confirm = true))
        assertEquals(409 to "DATABASE_WRITE_UNCONFIRMED", refused(writable, "DEL s"))
        assertEquals(422 to "DATABASE_REFUSED", refused(writable, "KEYS *"))
        assertEquals(422 to "DATABASE_REFUSED", refused(writable, "CONFIG GET maxmemory"))
        // s still reads hello, so none of the refused commands changed any data.
        Jedis("127.0.0.1", 6379).use { r ->
            r.select(DB)
            assertEquals("hello", r.get("s"))
        }
    }

    /**
     * The database index goes into the request as a string.
     */
    private fun redis(writes: Boolean) =
        ConnectionRequest(name = "test", engine = "redis", host = "127.0.0.1", port = 6379, database = "$DB", writes = writes)

    private companion object {
        const val DB = 9
    }
}
