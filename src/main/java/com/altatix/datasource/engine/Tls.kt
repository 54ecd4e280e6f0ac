/*
 * Lists the TLS modes a connection may use, written to JSON by lowercase id; `of` returns null for
 * unknown ids.
 */
package com.altatix.datasource.engine

import com.fasterxml.jackson.annotation.JsonValue

enum class Tls(
    @get:JsonValue
    val id: String,
) {
    DISABLE("disable"),
    REQUIRE("require"),
    VERIFY("verify"),
    ;

    companion object {
        fun of(id: String) = entries.find { it.id == id }
    }
}
