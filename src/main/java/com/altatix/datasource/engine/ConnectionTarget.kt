/*
 * Pairs a connection profile with a password and an optional file path.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.connection.ConnectionProfile
import java.nio.file.Path

data class ConnectionTarget(
    val profile: ConnectionProfile,
    val password: String?,
    val file: Path? = null,
) {
    /**
     * Leaves out the password and the file path.
     */
    override fun toString(): String = "ConnectionTarget(${profile.engine.id} ${profile.name})"
}
