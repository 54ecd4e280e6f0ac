package com.altatix.datasource.redis

import com.fasterxml.jackson.annotation.JsonValue

/** Read or write. */
enum class RedisCommandKind(@get:JsonValue val id: String) { READ("read"), WRITE("write") }
