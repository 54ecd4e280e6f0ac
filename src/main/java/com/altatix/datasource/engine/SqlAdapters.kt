package com.altatix.datasource.engine

/** This adapter as a [SqlAdapter]; engines that run commands are refused. */
fun EngineAdapter.sql(): SqlAdapter =
    // Non-SQL adapters such as RedisAdapter fail this cast and are refused.
    this as? SqlAdapter ?: FormRules.refuse("${info.title} runs commands, not SQL: use its console and key list.")
