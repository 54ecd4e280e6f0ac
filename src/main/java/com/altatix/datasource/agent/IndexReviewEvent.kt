package com.altatix.datasource.agent

/**
 * One step of the index review. An event of a given [type] with an optional [message],
 * a [thinking] flag, and, where there is one, the [report].
 */
data class IndexReviewEvent(
    val type: String,
    val message: String? = null,
    val thinking: Boolean = false,
    val report: IndexReview? = null,
)
