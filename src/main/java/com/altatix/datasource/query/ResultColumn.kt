package com.altatix.datasource.query

/** A result column: its label, the type it came back as, and its value kind. */
data class ResultColumn(
    val name: String,
    val type: String,
    val kind: ValueKind,
    val table: String? = null,
)
