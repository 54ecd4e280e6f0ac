package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls

/** A stored connection profile. */
data class ConnectionProfile(
    val id: String,
    val name: String,
    val engine: DatabaseEngine,
    val host: String,
    val port: Int?,
    val database: String,
    val user: String,
    val tls: Tls,
    val writes: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
