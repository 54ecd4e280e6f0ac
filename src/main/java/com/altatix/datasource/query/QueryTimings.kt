/*
 * Groups the connect, execute and fetch durations that each QueryPage carries as its timings.
 */
package com.altatix.datasource.query

data class QueryTimings(
    val connectMillis: Long,
    val executeMillis: Long,
    val fetchMillis: Long,
)
