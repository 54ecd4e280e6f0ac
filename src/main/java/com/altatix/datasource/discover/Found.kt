package com.altatix.datasource.discover

/** Where a dependency was found ([source]) and its password, if any. */
data class Found(val source: FoundSource, val password: String?)
