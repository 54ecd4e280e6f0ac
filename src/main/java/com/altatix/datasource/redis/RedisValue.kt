package com.altatix.datasource.redis

/**
 * A command reply decoded into displayable data. [text] carries scalar values, [items] carries
 * array elements, [binary] flags a reply that is not text, and [length] is the reply length.
 */
data class RedisValue(
    val kind: String,
    val text: String? = null,
    val items: List<RedisValue>? = null,
    val binary: Boolean = false,
    val length: Long? = null,
)
