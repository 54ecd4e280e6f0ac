package com.altatix.datasource.redis

/**
 * A single Redis command line to execute. [confirmWrite] must be true to run a write command.
 */
data class RedisRequest(
    val line: String = "",
    val confirmWrite: Boolean = false,
)
