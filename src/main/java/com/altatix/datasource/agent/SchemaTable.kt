package com.altatix.datasource.agent

import com.altatix.datasource.browse.ColumnInfo

/**
 * One table or view and its columns.
 */
data class SchemaTable(
    val schema: String,
    val name: String,
    val kind: String,
    val columns: List<ColumnInfo>,
) {
    /**
     * Joined with a dot and not quoted, so public plus orders gives public.orders.
     */
    val qualified: String
        get() = "$schema.$name"
}
