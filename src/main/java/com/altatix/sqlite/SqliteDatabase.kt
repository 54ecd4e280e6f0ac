package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One of the app's own SQLite files, used through Exposed. All methods block. */
class SqliteDatabase private constructor(private val database: Database) {
    /** The tables a file holds at [version]; [migrationName] names them among the app's stores. */
    data class Schema(val version: Int, val tables: List<Table>, val migrationName: String)

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    companion object {
        /** Opens the file at [path], making it and the schema's missing tables. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let(Files::createDirectories)
            val db = SqliteDatabase(Database.connect("jdbc:sqlite:$path", driver = "org.sqlite.JDBC"))
            db.write { SchemaUtils.create(*schema.tables.toTypedArray()) }
            return db
        }
    }
}
