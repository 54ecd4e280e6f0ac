/*
 * Turns one console line into a RedisCommand. split breaks the line into words shell-style, and
 * parse uppercases the command name. For the prefixes in TWO_WORD, parse also joins the second
 * word onto the name, then classifies the name against READS and WRITES. Any other name is refused
 * with a 422 DataSourceException, and KEYS gets a hint to use SCAN instead. Empty input, an
 * unclosed quote and a malformed \x escape fail with 400. Because only the name is uppercased,
 * input case does not matter for matching, while arguments keep their case.
 */
package com.altatix.datasource.redis

import com.altatix.datasource.DataSourceException

/**
 * The Redis console's command policy: the commands it runs as reads or writes, and the ones it
 * refuses.
 */
internal object RedisCommands {

    /** Commands whose name is two words long. */
    private val TWO_WORD = setOf("MEMORY", "OBJECT", "XINFO", "JSON.DEBUG")

    /** Commands that read. */
    val READS: Set<String> = setOf(
        // Strings and keys
        "GET", "MGET", "STRLEN", "GETRANGE", "EXISTS", "TYPE", "TTL", "PTTL", "EXPIRETIME", "SCAN",
        "DBSIZE", "PING", "INFO", "RANDOMKEY",
        // Hashes
        "HGET", "HMGET", "HGETALL", "HKEYS", "HVALS", "HLEN", "HEXISTS", "HSCAN", "HSTRLEN", "HRANDFIELD",
        // Lists
        "LRANGE", "LLEN", "LINDEX", "LPOS",
        // Sets
        "SMEMBERS", "SISMEMBER", "SMISMEMBER", "SCARD", "SSCAN", "SRANDMEMBER", "SINTER", "SUNION", "SDIFF",
        // Sorted sets
        "ZRANGE", "ZRANGEBYSCORE", "ZRANGEBYLEX", "ZREVRANGE", "ZREVRANGEBYSCORE", "ZSCORE", "ZMSCORE",
        "ZCARD", "ZRANK", "ZREVRANK", "ZSCAN", "ZCOUNT", "ZLEXCOUNT",
        // Streams
        "XRANGE", "XREVRANGE", "XLEN", "XINFO STREAM", "XINFO GROUPS", "XINFO CONSUMERS", "XPENDING",
        // Bitmaps, HyperLogLog, geo
        "BITCOUNT", "GETBIT", "BITPOS", "PFCOUNT", "GEOPOS", "GEODIST", "GEOSEARCH", "GEOHASH",
        // Introspection
        "MEMORY USAGE", "OBJECT ENCODING", "OBJECT IDLETIME", "OBJECT FREQ",
        // RedisJSON
        "JSON.GET", "JSON.TYPE", "JSON.OBJKEYS", "JSON.ARRLEN", "JSON.STRLEN",
    )

    /** Commands that change a value or a key's lifetime. */
    val WRITES: Set<String> = setOf(
        // Strings
        "SET", "SETEX", "PSETEX", "SETNX", "GETSET", "GETDEL", "MSET", "APPEND", "INCR", "INCRBY",
        "INCRBYFLOAT", "DECR", "DECRBY", "SETRANGE",
        // Keys
        "DEL", "UNLINK", "EXPIRE", "PEXPIRE", "EXPIREAT", "PERSIST", "RENAME", "RENAMENX", "COPY",
        // Hashes
        "HSET", "HSETNX", "HMSET", "HDEL", "HINCRBY", "HINCRBYFLOAT",
        // Lists
        "LPUSH", "RPUSH", "LPOP", "RPOP", "LSET", "LREM", "LTRIM", "LINSERT", "LMOVE",
        // Sets
        "SADD", "SREM", "SPOP", "SMOVE",
        // Sorted sets
        "ZADD", "ZREM", "ZINCRBY", "ZPOPMIN", "ZPOPMAX", "ZREMRANGEBYSCORE", "ZREMRANGEBYRANK",
        // Streams
        "XADD", "XDEL", "XTRIM",
        // Bitmaps, HyperLogLog, geo
        "SETBIT", "PFADD", "GEOADD",
        // RedisJSON writes
        "JSON.SET", "JSON.DEL", "JSON.ARRAPPEND", "JSON.NUMINCRBY",
    )

    fun parse(line: String): RedisCommand {
        val words = split(line)
        if (words.isEmpty()) throw DataSourceException(400, "DATABASE_REQUEST", "There is no command to run.")

        val first = words[0].uppercase()
        // "object encoding k1" gives the name "OBJECT ENCODING" and the arguments ["k1"]. A lone
        // "OBJECT" stays one word, matches neither set, and is refused.
        val two = if (words.size > 1 && first in TWO_WORD) "$first ${words[1].uppercase()}" else null
        val name = two ?: first
        val args = words.drop(if (two != null) 2 else 1)

        // READS is checked before WRITES, and every branch either yields a kind or throws, so an
        // unlisted command never reaches the result.
        val kind = when {
            name in READS -> RedisCommandKind.READ
            name in WRITES -> RedisCommandKind.WRITE
            // Every key, at once, on the whole server, blocking while it does.
            name == "KEYS" -> refuse(
                "KEYS reads every key at once and stops the server while it does. Browse with the " +
                    "key list, or SCAN 0 MATCH ${args.firstOrNull() ?: "*"}.",
            )
            else -> refuse(
                "$name is not run here: this console reads and changes keys. Server, script, " +
                    "client and subscription commands stay in redis-cli.",
            )
        }
        return RedisCommand(name, args, kind)
    }

    /** Whitespace separates, quotes group, a backslash escapes inside double quotes. */
    fun split(line: String): List<String> {
        val words = mutableListOf<String>()
        val word = StringBuilder()
        // quote holds the open quote character, or null outside quotes. inWord records that a word
        // has started even when it is still empty, so '' produces an empty argument.
        var quote: Char? = null
        var inWord = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quote == null && c.isWhitespace() -> {
                    if (inWord) { words.add(word.toString()); word.clear(); inWord = false }
                }
                quote == null && (c == '"' || c == '\'') -> { quote = c; inWord = true }
                // A closing quote does not end the word, so a"b c"d becomes the single word ab cd.
                quote != null && c == quote -> quote = null
                // Escapes apply only inside double quotes. In single quotes, or as the line's last
                // character, a backslash is kept as is.
                quote == '"' && c == '\\' && i + 1 < line.length -> {
                    i++
                    when (val n = line[i]) {
                        'n' -> word.append('\n')
                        'r' -> word.append('\r')
                        't' -> word.append('\t')
                        // \xHH: a character given as two hex digits.
                        'x' -> if (i + 2 < line.length) {
                            // i sits on the x, so the two digits are at i+1 and i+2. For example,
                            // \x41 appends 'A'.
                            val hex = line.substring(i + 1, i + 3).takeIf { h -> h.all { it.digitToIntOrNull(16) != null } }
                                ?: throw DataSourceException(400, "DATABASE_REQUEST", "\\x takes two hex digits.")
                            word.append(hex.toInt(16).toChar())
                            // Together with the loop's own i++, this moves past both hex digits.
                            i += 2
                        }
                        else -> word.append(n)
                    }
                }
                else -> { word.append(c); inWord = true }
            }
            i++
        }
        if (quote != null) throw DataSourceException(400, "DATABASE_REQUEST", "A quote is not closed.")
        // The final word has no trailing whitespace to flush it, so it is added here.
        if (inWord) words.add(word.toString())
        return words
    }

    /**
     * Returning Nothing lets refuse stand as a branch of the when that computes the command kind.
     */
    private fun refuse(message: String): Nothing =
        throw DataSourceException(422, "DATABASE_REFUSED", message)
}
