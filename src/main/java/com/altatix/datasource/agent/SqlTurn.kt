package com.altatix.datasource.agent

/** One turn: the question asked and the SQL for it. */
data class SqlTurn(val question: String = "", val sql: String = "")
