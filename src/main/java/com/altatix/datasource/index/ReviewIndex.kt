package com.altatix.datasource.index

/**
 * keys lists usable key columns in key order, null for an expression column; definition is display text.
 */
data class ReviewIndex(val name: String, val definition: String, val keys: List<String?>)
