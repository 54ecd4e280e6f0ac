/*
 * Full detail for one table: columns and preview are required, indexes and both reference lists
 * default to empty, and rows stays null unless given.
 */
package com.altatix.datasource.browse

data class TableDetail(
    val schema: String,
    val name: String,
    val columns: List<ColumnInfo>,
    val preview: String,
    val indexes: List<IndexInfo> = emptyList(),
    val references: List<Reference> = emptyList(),
    val referencedBy: List<Reference> = emptyList(),
    val rows: Long? = null
)
