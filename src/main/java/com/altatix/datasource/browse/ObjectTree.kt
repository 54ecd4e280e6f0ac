/*
 * Top-level browse result for one connection: its engine, server and schema list.
 */
package com.altatix.datasource.browse

import com.altatix.datasource.engine.DatabaseEngine

data class ObjectTree(
    val connection: String,
    val engine: DatabaseEngine,
    val server: String,
    val schemas: List<SchemaObjects>
)
