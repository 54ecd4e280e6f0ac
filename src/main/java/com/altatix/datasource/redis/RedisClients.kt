/*
 * Builds a Jedis connection from a connection target's profile and password. It applies one
 * timeout to both connecting and socket reads, selects the logical database, adds a user when one
 * is set, and picks one of three TLS modes. It connects before returning the client, so the caller
 * gets a live connection.
 */
package com.altatix.datasource.redis

import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.Tls

import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import redis.clients.jedis.DefaultJedisClientConfig
import redis.clients.jedis.HostAndPort
import redis.clients.jedis.Jedis

/** Opens a Redis connection: host, port, logical DB and optional user/password. */
internal object RedisClients {

    fun open(target: ConnectionTarget, timeoutSeconds: Int): Jedis {
        val p = target.profile
        // Seconds become milliseconds, so a timeout of 30 gives 30000. The database must parse as
        // a whole number after trimming: " 3 " selects 3, while blank or non-numeric text falls
        // back to 0.
        val builder = DefaultJedisClientConfig.builder()
            .connectionTimeoutMillis(timeoutSeconds * 1000)
            .socketTimeoutMillis(timeoutSeconds * 1000)
            .database(p.database.trim().toIntOrNull() ?: 0)
            .clientName("wtfcode")
        // A user made only of spaces counts as no user, and the password is sent only when the
        // target carries one.
        if (p.user.trim().isNotEmpty()) builder.user(p.user.trim())
        target.password?.let { builder.password(it) }
        when (p.tls) {
            Tls.DISABLE -> Unit
            // VERIFY uses the JVM's default TLS setup and checks the host name with the default
            // HTTPS verifier.
            Tls.VERIFY -> builder.ssl(true).hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
            // Require encryption without checking the server's certificate.
            Tls.REQUIRE -> builder.ssl(true).sslSocketFactory(
                SSLContext.getInstance("TLS").apply { init(null, arrayOf(TRUST_ANY), null) }.socketFactory,
            )
        }

        // A blank host becomes localhost and a missing port becomes 6379.
        val client = Jedis(
            HostAndPort(p.host.ifBlank { "localhost" }, p.port ?: 6379),
            builder.build(),
        )
        // Connecting here makes a refused or timed-out connection fail inside open. The returned
        // client belongs to the caller, who closes it.
        client.connect()
        return client
    }

    /**
     * Every check returns without throwing, so the REQUIRE mode accepts any server certificate
     * chain.
     */
    private val TRUST_ANY = object : X509TrustManager {
        override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) = Unit
        override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
