package com.altatix.datasource.query

import com.fasterxml.jackson.annotation.JsonValue

/**
 * What a statement does: reads data, changes data, or changes the schema. The id is the JSON form.
 */
enum class StatementKind(@get:JsonValue val id: String) {
    READ("read"),
    WRITE("write"),
    SCHEMA("schema"),
}
