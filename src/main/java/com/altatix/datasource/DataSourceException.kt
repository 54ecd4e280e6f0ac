/*
 * Defines a runtime exception that carries a numeric status and a string code taken from a fixed
 * set of constants, so callers can tell failure kinds apart without parsing the message.
 */
package com.altatix.datasource

/**
 * Error with a status and a stable code.
 */
class DataSourceException(
    val status: Int,
    val code: String,
    override val message: String,
) : RuntimeException(message) {
    /**
     * These constants are the values used as code; IndexMeasurement throws REFUSED and QUERY, both
     * with status 422.
     */
    companion object {
        const val BAD_REQUEST = "DATABASE_REQUEST"
        const val NOT_FOUND = "DATABASE_NOT_FOUND"
        const val READ_ONLY = "DATABASE_READ_ONLY"
        const val WRITE_UNCONFIRMED = "DATABASE_WRITE_UNCONFIRMED"
        const val WRITE_PENDING = "DATABASE_WRITE_PENDING"
        const val REFUSED = "DATABASE_REFUSED"
        const val QUERY = "DATABASE_QUERY"
        const val CONNECT = "DATABASE_CONNECT"
        const val LIMIT = "DATABASE_LIMIT"
        const val CANCELLED = "DATABASE_CANCELLED"
    }
}
