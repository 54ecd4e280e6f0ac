/*
 * Immutable index description naming its columns; primary defaults to false unless supplied.
 */
package com.altatix.datasource.browse

data class IndexInfo(
    val name: String,
    val columns: List<String>,
    val unique: Boolean,
    val primary: Boolean = false
)
