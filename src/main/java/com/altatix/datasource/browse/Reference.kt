/*
 * Pairs the columns of table from with toColumns of table to; name may be null.
 */
package com.altatix.datasource.browse

data class Reference(
    val name: String?,
    val from: String,
    val columns: List<String>,
    val to: String,
    val toColumns: List<String>
)
