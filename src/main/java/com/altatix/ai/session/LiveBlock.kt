package com.altatix.ai.session

/** A piece of context computed afresh for each turn; blocks are sent by [order], each headed by its [title]. */
data class LiveBlock(val title: String, val text: String, val order: Int)
