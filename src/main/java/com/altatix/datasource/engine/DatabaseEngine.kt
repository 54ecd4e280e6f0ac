/*
 * Lists the supported database engines, each with a string id that Jackson writes as its JSON
 * value.
 */
package com.altatix.datasource.engine

import com.fasterxml.jackson.annotation.JsonValue

enum class DatabaseEngine(@get:JsonValue val id: String) {
    POSTGRESQL("postgresql"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    SQLSERVER("sqlserver"),
    COCKROACHDB("cockroachdb"),
    REDIS("redis"),
    SQLITE("sqlite"),
    ;

    companion object {
        /**
         * Returns null for an unknown id.
         */
        fun of(id: String) = entries.firstOrNull { it.id == id }
    }
}
