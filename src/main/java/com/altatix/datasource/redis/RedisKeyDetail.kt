package com.altatix.datasource.redis

/**
 * A key's type, TTL, size, memory footprint and decoded value or entries.
 * [exists] is false when the key does not exist.
 */
data class RedisKeyDetail(
    val key: String,
    val type: String,
    val ttlMillis: Long,
    val size: Long?,
    val memory: Long?,
    val value: RedisValue? = null,
    val entries: List<RedisEntry> = emptyList(),
    val next: String? = null,
    val exists: Boolean = true,
)
