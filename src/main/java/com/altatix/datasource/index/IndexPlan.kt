package com.altatix.datasource.index

// Per-probe planner outcome: the reported time in milliseconds if any, which of the probed indexes the plan
// read, and the plan text.
data class IndexPlan(val millis: Double?, val used: List<String>, val plan: String)
