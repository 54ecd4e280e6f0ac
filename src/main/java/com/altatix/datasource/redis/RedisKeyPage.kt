package com.altatix.datasource.redis

/**
 * One page of a keyspace scan. [cursor] continues the scan; iteration is complete when [done] is true.
 */
data class RedisKeyPage(
    val keys: List<RedisKey>,
    val cursor: String,
    val done: Boolean,
    /** Server the keys were scanned on. */
    val server: String? = null,
)
