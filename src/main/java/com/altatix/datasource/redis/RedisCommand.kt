package com.altatix.datasource.redis

/** A Redis command, parsed and classified. */
data class RedisCommand(
    val name: String,
    val args: List<String>,
    val kind: RedisCommandKind,
)
