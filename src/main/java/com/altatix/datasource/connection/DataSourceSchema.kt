/*
 * Declares version 1 of the SQLite schema for the `connections` table, under the migration name
 * "datasource".
 */
package com.altatix.datasource.connection

import com.altatix.sqlite.SqliteDatabase

/** Schema holding the `connections` table. */
object DataSourceSchema {
    val schema: SqliteDatabase.Schema = SqliteDatabase.Schema(
        version = 1,
        tables = listOf(ConnectionsTable),
        migrationName = "datasource"
    )
}
