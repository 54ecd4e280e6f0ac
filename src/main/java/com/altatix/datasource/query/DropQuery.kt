package com.altatix.datasource.query

/** Drops this query by closing it. */
private fun OpenQuery.drop() = close()
