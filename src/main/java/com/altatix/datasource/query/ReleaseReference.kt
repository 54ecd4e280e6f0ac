package com.altatix.datasource.query

/** Bound reference to [QueryManager.release]. */
private fun QueryManager.releaseReference(): (String) -> Unit = this::release
