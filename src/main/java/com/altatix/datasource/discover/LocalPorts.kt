/*
 * Tells whether a local TCP port accepts connections: NONE always answers false, and LOOPBACK
 * tries a short connect.
 */
package com.altatix.datasource.discover

import java.net.InetSocketAddress
import java.net.Socket

fun interface LocalPorts {
    fun open(port: Int): Boolean

    companion object {
        val NONE: LocalPorts = LocalPorts { false }
        val LOOPBACK: LocalPorts =
            LocalPorts { port ->
                runCatching {
                    Socket().use {
                        // Any refusal, timeout or error after 150 ms yields false.
                        it.connect(InetSocketAddress("127.0.0.1", port), 150)
                        true
                    }
                }.getOrDefault(false)
            }
    }
}
