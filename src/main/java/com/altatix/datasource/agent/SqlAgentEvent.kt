package com.altatix.datasource.agent

import com.altatix.ai.session.SessionStep

/**
 * One agent progress event.
 *
 * Three types:
 *  - `step`: one traced step ([step] set).
 *  - `answer`: the final [WrittenSql] ([answer] set).
 *  - `error`: a failure ([code] plus [message] set).
 */
data class SqlAgentEvent(
    val type: String,
    val step: SessionStep? = null,
    val answer: WrittenSql? = null,
    val code: String? = null,
    val message: String? = null,
) {
    /**
     * Each factory sets the type string and only the fields that type uses, leaving the rest null,
     * so events keep the three shapes listed above.
     */
    companion object {
        fun step(step: SessionStep) = SqlAgentEvent(type = "step", step = step)

        fun answer(answer: WrittenSql) = SqlAgentEvent(type = "answer", answer = answer)

        fun error(code: String, message: String) =
            SqlAgentEvent(type = "error", code = code, message = message)
    }
}
