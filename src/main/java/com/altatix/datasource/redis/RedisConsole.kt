package com.altatix.datasource.redis

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.Resolved
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import redis.clients.jedis.Jedis
import redis.clients.jedis.Protocol
import redis.clients.jedis.commands.ProtocolCommand
import redis.clients.jedis.exceptions.JedisDataException
import redis.clients.jedis.params.ScanParams

/**
 * Runs the Redis console against the [ConnectionManager]'s connections: the key list, one key,
 * and a command line checked by [RedisCommands]. Each call opens its own connection and closes it.
 */
class RedisConsole(
    private val connections: ConnectionManager,
    private val notifier: Notifier = Notifier.NONE,
) {
    /** One SCAN page from [cursor], each key with its type and TTL. */
    suspend fun keys(id: String, cursor: String = "0", match: String? = null): RedisKeyPage {
        val resolved = connections.resolve(id)
        return withRedis(resolved) { r ->
            val params = ScanParams().count(SCAN_COUNT)
            if (!match.isNullOrBlank()) params.match(match)
            val page = r.scan(cursor, params)
            // One round trip for the whole page instead of two per key.
            val pipeline = r.pipelined()
            val replies = page.result.map { pipeline.type(it) to pipeline.pttl(it) }
            pipeline.sync()
            RedisKeyPage(
                keys = page.result.zip(replies) { key, (type, ttl) -> RedisKey(key, type.get(), ttl.get()) },
                cursor = page.cursor,
                done = page.isCompleteIteration,
                server = server(r),
            )
        }
    }

    /** One key: its type, TTL, size and memory, with its value or a page of its entries from [cursor]. */
    suspend fun key(id: String, key: String, cursor: String = "0"): RedisKeyDetail {
        val resolved = connections.resolve(id)
        return withRedis(resolved) { r ->
            val raw = key.toByteArray()
            val type = r.type(raw)
            val ttl = r.pttl(raw)
            if (type == "none") return@withRedis RedisKeyDetail(key, type, ttl, size = null, memory = null, exists = false)

            val size =
                when (type) {
                    "string" -> r.strlen(raw)
                    "hash" -> r.hlen(raw)
                    "list" -> r.llen(raw)
                    "set" -> r.scard(raw)
                    "zset" -> r.zcard(raw)
                    "stream" -> r.xlen(raw)
                    // Module types (JSON and others) have no size command in common.
                    else -> null
                }
            val detail = RedisKeyDetail(key, type, ttl, size, r.memoryUsage(raw))
            when (type) {
                "string" -> detail.copy(value = decode(r.get(raw)))
                "hash" -> {
                    val page = r.hscan(raw, cursor.toByteArray(), ScanParams().count(ENTRIES))
                    detail.copy(
                        entries = page.result.map { RedisEntry(decode(it.value), field = String(it.key)) },
                        next = page.cursor.takeUnless { page.isCompleteIteration },
                    )
                }
                "list" -> {
                    val start = cursor.toLong()
                    val items = r.lrange(raw, start, start + ENTRIES - 1)
                    detail.copy(
                        entries = items.mapIndexed { i, item -> RedisEntry(decode(item), index = start + i) },
                        next = (start + ENTRIES).takeIf { it < (size ?: 0) }?.toString(),
                    )
                }
                "set" -> {
                    val page = r.sscan(raw, cursor.toByteArray(), ScanParams().count(ENTRIES))
                    detail.copy(
                        entries = page.result.map { RedisEntry(decode(it)) },
                        next = page.cursor.takeUnless { page.isCompleteIteration },
                    )
                }
                "zset" -> {
                    // By rank, so the page reads in score order; the cursor is the offset.
                    val start = cursor.toLong()
                    val stop = start + ENTRIES - 1
                    val items =
                        r.sendCommand(
                            Protocol.Command.ZRANGE, raw, "$start".toByteArray(), "$stop".toByteArray(), Protocol.Keyword.WITHSCORES.raw,
                        ) as List<*>
                    // Member and score alternate; the score is kept as the server wrote it.
                    detail.copy(
                        entries = items.chunked(2).map { (member, score) -> RedisEntry(decode(member), score = String(score as ByteArray)) },
                        next = (start + ENTRIES).takeIf { it < (size ?: 0) }?.toString(),
                    )
                }
                "stream" -> {
                    // One entry more than a page: its id is where the next page starts.
                    val from = if (cursor == "0") "-" else cursor
                    val items = r.xrange(raw, from.toByteArray(), "+".toByteArray(), ENTRIES + 1).map { it as List<*> }
                    detail.copy(
                        entries = items.take(ENTRIES).map { RedisEntry(decode(it[1]), field = String(it[0] as ByteArray)) },
                        next = items.getOrNull(ENTRIES)?.let { String(it[0] as ByteArray) },
                    )
                }
                else -> detail
            }
        }
    }

    /** Runs one console line. A write needs a writable profile and [RedisRequest.confirmWrite]. */
    suspend fun run(id: String, request: RedisRequest): RedisResult {
        val resolved = connections.resolve(id)
        val command = RedisCommands.parse(request.line)
        // Refused before anything is opened.
        if (command.kind == RedisCommandKind.WRITE) {
            if (!resolved.profile.writes) {
                throw DataSourceException(
                    403,
                    "DATABASE_READ_ONLY",
                    "${resolved.profile.name} is read-only, and ${command.name} changes keys. " +
                        "Turn on \"Allow writes\" in its settings to run it.",
                )
            }
            if (!request.confirmWrite) {
                throw DataSourceException(
                    409,
                    "DATABASE_WRITE_UNCONFIRMED",
                    "${command.name} changes keys in ${resolved.profile.name}, at once: Redis has no rollback.",
                )
            }
        }

        val progress = notifier.begin(Work("database-command", "${command.name} on ${resolved.profile.name}"))
        try {
            val result =
                withRedis(resolved) { r ->
                    // A two-word name goes out as its words: MEMORY, then USAGE among the arguments.
                    val words = command.name.split(' ')
                    val name = ProtocolCommand { words[0].toByteArray() }
                    val args = (words.drop(1) + command.args).toTypedArray()
                    val started = System.nanoTime()
                    val reply =
                        try {
                            decode(r.sendCommand(name, *args))
                        } catch (e: JedisDataException) {
                            // The server's refusal is an answer the console shows, not a failure.
                            RedisValue("error", text = e.message)
                        }
                    RedisResult(request.line.trim(), command.kind, reply, (System.nanoTime() - started) / 1_000_000)
                }
            progress.done("")
            return result
        } catch (e: CancellationException) {
            progress.cancelled()
            throw e
        } catch (e: InterruptedException) {
            progress.cancelled()
            throw e
        } catch (e: Throwable) {
            progress.failed(FailureReason.of(e))
            throw e
        }
    }

    /** Opens the connection off the caller's thread, runs [block] on it and closes it. */
    private suspend fun <T> withRedis(resolved: Resolved, block: (Jedis) -> T): T =
        runInterruptible(Dispatchers.IO) {
            val jedis =
                try {
                    RedisClients.open(resolved.target, ConnectionManager.CONNECT_TIMEOUT_SECONDS)
                } catch (e: Exception) {
                    throw connections.connectFailed(resolved.profile, e)
                }
            jedis.use(block)
        }

    private fun server(r: Jedis): String {
        val version = Regex("""(?m)^redis_version:(.+)$""").find(r.info("server"))?.groupValues?.get(1)?.trim()
        return "Redis ${version.orEmpty()}".trim()
    }

    /** A reply as the console shows it: bytes that are not UTF-8 are marked binary, with their length. */
    private fun decode(reply: Any?): RedisValue =
        when (reply) {
            null -> RedisValue("nil")
            is Long -> RedisValue("integer", text = reply.toString())
            is ByteArray ->
                try {
                    RedisValue("text", text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(reply)).toString())
                } catch (e: CharacterCodingException) {
                    RedisValue("text", binary = true, length = reply.size.toLong())
                }
            is List<*> -> RedisValue("array", items = reply.map { decode(it) })
            else -> RedisValue("text", text = reply.toString())
        }

    private companion object {
        /** Keys SCAN is asked to look at per page. */
        const val SCAN_COUNT = 200

        /** Entries of one key per page. */
        const val ENTRIES = 100
    }
}
