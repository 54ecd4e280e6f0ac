package com.altatix.datasource.connection

/**
 * The outcome of a connection check. [stage] names the step that failed, such as
 * "file", "address", "tls", "login", "database" or "connect".
 */
data class ConnectionCheck(
    val ok: Boolean,
    val message: String,
    val stage: String? = null,
    val server: String? = null,
    val encrypted: Boolean? = null,
    val user: String? = null,
    val capabilities: List<String> = emptyList(),
    val millis: Long = 0,
)
