package com.altatix.ai.session

/** One thing the loop did: a tool [kind] "call" with its arguments, or its "result". */
data class SessionStep(val kind: String, val tool: String, val text: String)
