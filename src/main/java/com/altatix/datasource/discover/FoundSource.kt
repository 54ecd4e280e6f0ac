/*
 * Describes one database connection found during discovery: where it was found, why, and optional
 * saved and running status.
 */
package com.altatix.datasource.discover

import com.altatix.datasource.engine.DatabaseEngine

data class FoundSource(
    val id: String,
    val engine: DatabaseEngine,
    val name: String,
    val host: String,
    val port: Int?,
    val database: String,
    val user: String,
    val passwordFound: Boolean,
    val file: String,
    val line: Int?,
    val why: String,
    val saved: String? = null,
    val running: Boolean? = null,
)
