package com.altatix.ai.session

/**
 * How a run ended: [reason] is "done", "turns", "time" or "failed". [summary] is the model's last
 * words when done, or a one-line account of the transcript when the budget ran out.
 */
data class SessionEnd(val reason: String, val summary: String?, val failure: Throwable? = null)
