package com.altatix.datasource.query

import com.fasterxml.jackson.annotation.JsonValue
import java.sql.Types

/**
 * The kind of value a result column holds. The id is the JSON form.
 */
enum class ValueKind(@get:JsonValue val id: String) {
    TEXT("text"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    TIME("time"),
    BINARY("binary"),
    ;

    companion object {
        /** A type the JDBC type does not place is TEXT. */
        fun of(jdbcType: Int, typeName: String): ValueKind {
            // Some drivers report a boolean column under another JDBC type, but keep its name.
            if (typeName.equals("bool", ignoreCase = true) || typeName.equals("boolean", ignoreCase = true)) return BOOLEAN
            return when (jdbcType) {
                Types.BOOLEAN, Types.BIT -> BOOLEAN
                Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
                Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> NUMBER
                Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> TIME
                Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> BINARY
                else -> TEXT
            }
        }
    }
}
