package com.altatix.datasource.browse

/**
 * A table to browse: its [name], its [kind] and its [preview].
 */
data class TableRef(
    val name: String,
    val kind: String,
    val preview: String,
)
