/*
 * Turns a connection error into a pair of a stage label and a short message. `of` walks at most
 * ten causes and reads the SQL state and vendor code from the first SQLException. The message is
 * the first non-blank first line of any message in the chain, or else the error's class name.
 * `stageOf` then tests the engine, TLS exceptions, login and database codes, network exceptions
 * and class-08 states, in that order.
 */
package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.sql.SQLException
import javax.net.ssl.SSLException

/**
 * Classifies a connection failure. The result pairs the stage at which the connection
 * failed with the first non-blank message line found in the cause chain.
 */
object ConnectFailure {
    fun of(
        engine: DatabaseEngine,
        error: Throwable,
    ): Pair<String, String> {
        // Capping the walk keeps a long or looping cause chain from running without end.
        val chain = generateSequence(error) { it.cause }.take(MAX_CAUSES).toList()
        val sql = chain.filterIsInstance<SQLException>().firstOrNull()
        val state = sql?.sqlState.orEmpty()
        // With no SQLException the code is 0, so it matches neither 1045 nor 1049.
        val code = sql?.errorCode ?: 0
        val text =
            chain
                .firstNotNullOfOrNull { t ->
                    t.message?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
                }
                ?: error::class.simpleName.orEmpty()

        val stage = stageOf(engine, chain, state, code, text)
        return stage to text
    }

    // Checks TLS errors first, then SQL state and vendor codes, then network errors.
    private fun stageOf(
        engine: DatabaseEngine,
        chain: List<Throwable>,
        state: String,
        code: Int,
        text: String,
    ): String {
        // A SQLite failure is always reported as "file", whatever the error is.
        if (engine == DatabaseEngine.SQLITE) return "file"
        if (chain.any { it is SSLException || it is CertificateException }) return "tls"

        when {
            state.startsWith("28") || code == 1045 -> return "login"
            // State 08004 counts as a login failure only when the text mentions a password or
            // authentication. Otherwise it falls through, and the class-08 check below returns
            // "address".
            state == "08004" -> {
                val t = text.lowercase()
                when {
                    t.contains("password") -> return "login"
                    t.contains("authentication") -> return "login"
                }
            }
        }
        if (state == "3D000" || code == 1049) return "database"

        // These exceptions are checked after the SQL codes, so a login failure that wraps a socket
        // error still reads "login".
        if (chain.any {
                it is UnknownHostException || it is ConnectException ||
                    it is NoRouteToHostException || it is SocketTimeoutException
            }
        ) {
            return "address"
        }
        if (state.startsWith("08")) {
            val t = text.lowercase()
            return when {
                t.contains("ssl") -> "tls"
                t.contains("certificate") -> "tls"
                else -> "address"
            }
        }
        // This is reached only when no earlier rule matched.
        return "connect"
    }

    // Caps how many causes of the chain are walked.
    private const val MAX_CAUSES = 10
}
