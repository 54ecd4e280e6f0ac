package com.altatix.client.response

/** A card the chat shows: its [type] picks the view, [data] fills it. */
data class WidgetResponse(
    val id: String,
    val type: String,
    val title: String,
    val data: Map<String, Any?>,
)

/** The app's code search answer. */
data class SearchResponse(val hits: List<SearchHit>)

/** One excerpt of a file, starting at [excerptStartLine]. */
data class SearchHit(val file: String, val excerptStartLine: Int, val excerpt: String)
