package com.altatix.datasource.engine

/**
 * Describes an engine to the client: its name, the versions it supports, the
 * fields of its connection form and what it can do.
 */
data class EngineInfo(
    val id: DatabaseEngine,
    val title: String,
    val apiVersion: Int,
    val serverVersions: String,
    /** The port used when a request names none, or null. */
    val defaultPort: Int?,
    val fields: List<EngineField>,
    val capabilities: List<String>,
)
