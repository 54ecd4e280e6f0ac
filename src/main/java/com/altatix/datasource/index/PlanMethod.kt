package com.altatix.datasource.index

/**
 * How execution plans are collected: the method's name and whether the statement is executed
 * or only estimated.
 */
data class PlanMethod(val name: String, val executes: Boolean)
