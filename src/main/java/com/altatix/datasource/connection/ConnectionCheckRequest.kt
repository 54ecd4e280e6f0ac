package com.altatix.datasource.connection

/** The connection to check; [id] optionally names a saved connection. */
data class ConnectionCheckRequest(
    val connection: ConnectionRequest,
    val id: String? = null,
)
