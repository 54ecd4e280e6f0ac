package com.altatix.datasource.query

/** Expires this query by closing it. */
private fun OpenQuery.expire() = close()
