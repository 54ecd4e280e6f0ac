package com.altatix.datasource.query

/** How a pending write ended: committed or rolled back. */
data class WriteOutcome(
    val run: String,
    val committed: Boolean,
    val message: String,
)
