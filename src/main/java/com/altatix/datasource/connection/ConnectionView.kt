/*
 * Turns a stored connection profile into a view for clients, copying its settings and adding a
 * flag for whether a password is kept, with no field for the password itself.
 */
package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls

/** Client-safe projection of a stored connection — never carries the password. */
data class ConnectionView(
    val id: String,
    val name: String,
    val engine: DatabaseEngine,
    val host: String,
    val port: Int?,
    val database: String,
    val user: String,
    val tls: Tls,
    val writes: Boolean,
    /** Whether a password is kept for this connection. */
    val passwordKept: Boolean,
    val updatedAt: Long
) {
    companion object {
        /**
         * Each field is copied by name from the profile except passwordKept, which comes from the
         * caller, so the caller decides how a kept password is detected.
         */
        fun of(profile: ConnectionProfile, passwordKept: Boolean) = ConnectionView(
            id = profile.id,
            name = profile.name,
            engine = profile.engine,
            host = profile.host,
            port = profile.port,
            database = profile.database,
            user = profile.user,
            tls = profile.tls,
            writes = profile.writes,
            passwordKept = passwordKept,
            updatedAt = profile.updatedAt
        )
    }
}
