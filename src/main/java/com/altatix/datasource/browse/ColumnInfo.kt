/*
 * Immutable column description; key, default and references stay null unless supplied.
 */
package com.altatix.datasource.browse

data class ColumnInfo(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val key: Int? = null,
    val default: String? = null,
    val references: String? = null
)
