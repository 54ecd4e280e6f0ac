package com.altatix.datasource.query

import com.altatix.datasource.connection.Resolved

import java.sql.Connection

/** Opens a target connection, turning a connect failure into the error from [QueryManager.connections]. */
private fun QueryManager.openConnection(resolved: Resolved, write: Boolean): Connection = try {
    resolved.sql.open(resolved.target, write, 10)
} catch (cause: Exception) {
    // Any Exception, not only SQLException, becomes the profile's connect error.
    throw connections.connectFailed(resolved.profile, cause)
}
