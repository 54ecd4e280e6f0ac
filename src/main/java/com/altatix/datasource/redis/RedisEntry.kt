package com.altatix.datasource.redis

/**
 * One entry of a Redis value: the value, with an optional field, list index and score.
 */
data class RedisEntry(
    val value: RedisValue,
    val field: String? = null,
    val index: Long? = null,
    val score: String? = null,
)
