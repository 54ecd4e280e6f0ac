package com.altatix.datasource.query

/** Orders queries by [OpenQuery.lastUsed], oldest first. */
private object LastUsedComparator : Comparator<OpenQuery> {
    /**
     * Equal lastUsed values give 0; no other field breaks ties.
     */
    override fun compare(a: OpenQuery, b: OpenQuery): Int = a.lastUsed.compareTo(b.lastUsed)
}
