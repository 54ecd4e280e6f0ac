package com.altatix.datasource.query

/** A cell whose value exceeded the inline cap. */
data class LargeCell(val row: Int, val column: Int, val length: Long)
