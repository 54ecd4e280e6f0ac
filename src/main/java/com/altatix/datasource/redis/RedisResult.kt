package com.altatix.datasource.redis

/**
 * Outcome of an executed command: the command line that was run, its kind, the decoded reply
 * and the elapsed time in milliseconds.
 */
data class RedisResult(
    val command: String,
    val kind: RedisCommandKind,
    val reply: RedisValue,
    val millis: Long,
)
