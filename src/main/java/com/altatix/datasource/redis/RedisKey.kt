package com.altatix.datasource.redis

/**
 * One key from a keyspace scan, with its type and TTL in milliseconds.
 */
data class RedisKey(val key: String, val type: String, val ttlMillis: Long)
