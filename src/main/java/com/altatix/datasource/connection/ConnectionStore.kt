package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Persists saved connections in the app's own SQLite store ([ConnectionsTable]). Passwords are *not*
 * kept here.
 *
 * All methods block (Exposed JDBC).
 */
class ConnectionStore(private val db: SqliteDatabase) {
    /**
     * Every saved connection, ordered by name. Rows whose stored engine/tls wire id is not
     * recognised are skipped.
     */
    fun all(): List<ConnectionProfile> = db.read {
        ConnectionsTable.selectAll()
            .orderBy(ConnectionsTable.name to SortOrder.ASC)
            .mapNotNull { it.profile() }
    }

    /**
     * Returns null both when no row has this id and when the row's engine or tls id is
     * unrecognised, so callers cannot tell the two apart.
     */
    fun get(id: String): ConnectionProfile? = db.read {
        ConnectionsTable.selectAll().where { ConnectionsTable.id eq id }
            .firstNotNullOfOrNull { it.profile() }
    }

    fun insert(profile: ConnectionProfile) {
        db.write {
            ConnectionsTable.insert {
                it[id] = profile.id
                it[createdAt] = profile.createdAt
                it[name] = profile.name
                // Engine and tls are stored by wire id and read back through of(). Renaming an id
                // makes existing rows unreadable, and they silently drop out of all() and get().
                it[engine] = profile.engine.id
                it[host] = profile.host
                it[port] = profile.port
                it[database] = profile.database
                it[user] = profile.user
                it[tls] = profile.tls.id
                it[writes] = profile.writes
                it[updatedAt] = profile.updatedAt
            }
        }
    }

    /** Overwrites the row by id; returns false if no such connection exists. */
    fun update(profile: ConnectionProfile): Boolean = db.write {
        // Id and createdAt are not written, so an update keeps the row's original creation time.
        ConnectionsTable.update({ ConnectionsTable.id eq profile.id }) {
            it[name] = profile.name
            it[engine] = profile.engine.id
            it[host] = profile.host
            it[port] = profile.port
            it[database] = profile.database
            it[user] = profile.user
            it[tls] = profile.tls.id
            it[writes] = profile.writes
            it[updatedAt] = profile.updatedAt
        } > 0
    }

    /** Removes the connection row; returns false if none matched. */
    fun delete(id: String): Boolean = db.write {
        ConnectionsTable.deleteWhere { ConnectionsTable.id eq id } > 0
    }

    /** Maps a row to a [ConnectionProfile], or null if its engine/tls wire id is unrecognised. */
    private fun ResultRow.profile(): ConnectionProfile? {
        // Returning null skips just this row, so one bad row does not fail the whole list.
        val engine = DatabaseEngine.of(this[ConnectionsTable.engine]) ?: return null
        val tls = Tls.of(this[ConnectionsTable.tls]) ?: return null
        return ConnectionProfile(
            id = this[ConnectionsTable.id],
            name = this[ConnectionsTable.name],
            engine = engine,
            host = this[ConnectionsTable.host],
            port = this[ConnectionsTable.port],
            database = this[ConnectionsTable.database],
            user = this[ConnectionsTable.user],
            tls = tls,
            writes = this[ConnectionsTable.writes],
            createdAt = this[ConnectionsTable.createdAt],
            updatedAt = this[ConnectionsTable.updatedAt],
        )
    }
}
