/*
 * Defines the Exposed table `connections`, one row per connection id, with engine and TLS mode
 * stored as short strings and timestamps as longs.
 */
package com.altatix.datasource.connection

import org.jetbrains.exposed.v1.core.Table

object ConnectionsTable : Table("connections") {
    val id = varchar("id", 40)
    val name = varchar("name", 120)
    val engine = varchar("engine", 20)
    val host = varchar("host", 255)
    val port = integer("port").nullable()
    val database = varchar("database_name", 1024)
    val user = varchar("user_name", 255)
    val tls = varchar("tls", 20)
    val writes = bool("writes")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")

    /**
     * Rows cannot share an id.
     */
    override val primaryKey = PrimaryKey(id)
}
