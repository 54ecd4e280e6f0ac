package com.altatix.ai.session

/**
 * At most [turns] model calls, each within [requestTimeout] ms and all within [wallClock] ms. After
 * [reserve] turns each request says how many are left.
 */
data class SessionBudget(val turns: Int, val reserve: Int, val wallClock: Long, val requestTimeout: Long)
