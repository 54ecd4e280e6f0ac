/*
 * One schema's table list, with a flag marking whether it is current.
 */
package com.altatix.datasource.browse

data class SchemaObjects(
    val name: String,
    val current: Boolean,
    val tables: List<TableRef>
)
