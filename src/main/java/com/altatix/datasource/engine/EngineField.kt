/*
 * One input field, optional with an empty placeholder unless these are set.
 */
package com.altatix.datasource.engine

data class EngineField(
    val id: String,
    val label: String,
    val required: Boolean = false,
    val placeholder: String = "",
)
