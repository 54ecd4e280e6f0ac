package com.altatix.datasource.engine

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionRequest

/**
 * Form validation shared by the engines that dial over TCP: that TLS is a
 * known mode, that a host is present, and that a port is a sane number.
 */
object FormRules {
    /** Fail the request as a bad database request. */
    fun refuse(message: String): Nothing {
        throw DataSourceException(400, "DATABASE_REQUEST", message)
    }

    /**
     * Surrounding whitespace is dropped before matching, and an unknown mode is refused with the
     * list of accepted ids.
     */
    fun tls(request: ConnectionRequest): Tls =
        Tls.of(request.tls.trim())
            ?: refuse("TLS is one of ${Tls.entries.joinToString { it.id }}.")

    /**
     * A blank host becomes localhost, which verified() then treats as this machine.
     */
    fun host(request: ConnectionRequest): String = request.host.trim().ifEmpty { "localhost" }

    /**
     * The request's port wins over the engine default. With neither, or with one outside 1..65535
     * such as 0 or 70000, the request is refused.
     */
    fun port(request: ConnectionRequest, default: Int?): Int =
        (request.port ?: default)
            ?.takeIf { it in 1..65535 }
            ?: refuse("A port is a number from 1 to 65535.")

    /**
     * A host off this machine must be reached with the server's certificate
     * verified; anything weaker is refused.
     */
    fun verified(host: String, tls: Tls) {
        if (!Hosts.isLoopback(host) && tls != Tls.VERIFY) {
            refuse(
                "$host is not on this machine, so the connection must verify the " +
                "server's certificate: choose TLS \"verify\", or reach it through a " +
                "tunnel on localhost."
            )
        }
    }
}
