/*
 * Bundles the candidates from an index review with its completeness flag, counts and optional plan
 * method.
 */
package com.altatix.datasource.agent

import com.altatix.datasource.index.PlanMethod

data class IndexReview(
    val candidates: List<IndexCandidate>,
    val complete: Boolean,
    val tablesInspected: Int,
    val sourceExcerpts: Int,
    val method: PlanMethod?,
)
