package com.altatix.datasource.connection

/**
 * Body for creating or updating a connection, with the fields as the client sent them.
 */
data class ConnectionRequest(
    val name: String = "",
    val engine: String = "",
    val host: String = "",
    val port: Int? = null,
    val database: String = "",
    val user: String = "",
    val password: String? = null,
    val tls: String = "disable",
    val writes: Boolean = false,
    val found: String? = null,
)
