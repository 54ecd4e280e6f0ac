package com.altatix.datasource.discover

import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine

/**
 * Per-image knowledge used to turn a published port into a connection:
 * recognise the image, find the port, and read the credentials the image defines.
 *
 * An image's credentials are a fallback chain: a user-chosen one (`…_USER` / `…_PASSWORD`) if the
 * service sets one, else the engine's built-in default user + the container `rootPassword`.
 */
object DatabaseImages {

    /**
     * One entry per supported image family. The `env` lists are read in order, and the first name
     * the container sets wins.
     */
    data class Image(
        val engine: DatabaseEngine,
        /** Substrings matched against the image name to recognise it. */
        val words: List<String>,
        val port: Int,
        /** Env names of a user-chosen username. */
        val user: List<String>,
        /** The engine's built-in default username — used when [user] isn't set. */
        val defaultUser: String,
        /** Env names of a user-chosen password. */
        val password: List<String>,
        /** Env names of the database name. */
        val database: List<String>,
        /** Env names of the container root/admin password (fallback to [password]). */
        val rootPassword: List<String> = emptyList(),
        /** Database to connect to when none is configured, given the resolved user. */
        val defaultDatabase: (String) -> String = { "" },
    )

    /**
     * Order matters because `of` returns the first entry whose words match. An image name
     * containing words from several entries resolves to the earliest one.
     */
    val ALL = listOf(
        Image(
            engine = DatabaseEngine.MARIADB,
            words = listOf("mariadb"),
            port = 3306,
            user = listOf("MARIADB_USER", "MYSQL_USER"),
            defaultUser = "root",
            password = listOf("MARIADB_PASSWORD", "MYSQL_PASSWORD"),
            database = listOf("MARIADB_DATABASE", "MYSQL_DATABASE"),
            rootPassword = listOf("MARIADB_ROOT_PASSWORD", "MYSQL_ROOT_PASSWORD"),
        ),
        Image(
            engine = DatabaseEngine.MYSQL,
            words = listOf("mysql", "percona"),
            port = 3306,
            user = listOf("MYSQL_USER"),
            defaultUser = "root",
            password = listOf("MYSQL_PASSWORD"),
            database = listOf("MYSQL_DATABASE"),
            rootPassword = listOf("MYSQL_ROOT_PASSWORD"),
        ),
        Image(
            engine = DatabaseEngine.COCKROACHDB,
            words = listOf("cockroach"),
            port = 26257,
            user = listOf("COCKROACH_USER"),
            defaultUser = "root",
            password = listOf("COCKROACH_PASSWORD"),
            database = listOf("COCKROACH_DATABASE"),
            defaultDatabase = { "defaultdb" },
        ),
        Image(
            engine = DatabaseEngine.SQLSERVER,
            words = listOf("mssql", "azure-sql-edge"),
            port = 1433,
            user = emptyList(),
            defaultUser = "sa",
            password = emptyList(),
            database = emptyList(),
            rootPassword = listOf("MSSQL_SA_PASSWORD", "SA_PASSWORD"),
        ),
        // Redis / Valkey / KeyDB: no SQL database. Authenticate as the `default` user (username "")
        // unless REDIS_USERNAME is set, and use database 0.
        Image(
            engine = DatabaseEngine.REDIS,
            words = listOf("redis", "valkey", "keydb"),
            port = 6379,
            user = listOf("REDIS_USERNAME"),
            defaultUser = "",
            password = listOf("REDIS_PASSWORD", "VALKEY_PASSWORD"),
            database = emptyList(),
            defaultDatabase = { "0" },
        ),
        // PostgreSQL / PostGIS / Timescale / pgvector. The database defaults to the user's name.
        Image(
            engine = DatabaseEngine.POSTGRESQL,
            words = listOf("postgres", "postgis", "timescale", "pgvector"),
            port = 5432,
            user = listOf("POSTGRES_USER"),
            defaultUser = "postgres",
            password = listOf("POSTGRES_PASSWORD"),
            database = listOf("POSTGRES_DB"),
            defaultDatabase = { user -> user },
        ),
    )

    /** The [Image] for [image], or null if not a supported port-published database server. */
    fun of(image: String): Image? {
        val name = image.lowercase()
        // Substring match, so `bitnami/postgresql` or `registry/team/redis-stack:7` is still
        // recognised. `isServer` is the strict check.
        return ALL.firstOrNull { img -> img.words.any { name.contains(it) } }
    }

    /** Whether [image] is this [kind]'s server, by exact name part — not an app that merely embeds it. */
    fun isServer(image: String, kind: Image): Boolean {
        // image:tag@digest → bare name; strip a leading registry/namespace and the tag so only the
        // bare name is compared, without ever matching a substring of an unrelated image.
        val name = image.lowercase().substringBefore('@').substringAfterLast('/').substringBefore(':')
        // Exact match on the bare name. For example, `docker.io/library/postgres:16@sha256:…`
        // gives `postgres`, which matches. `bitnami/postgresql` gives `postgresql`, which does
        // not.
        return name in kind.words
    }

    /** Build the [ConnectionRequest] on localhost for one [Image] from a container's [env] and [port]. */
    fun request(image: Image, env: Map<String, String>, port: Int): ConnectionRequest {
        // Null only when none of the user names is present. A name present with an empty value
        // still counts as user-chosen.
        val named = image.user.firstNotNullOfOrNull { env[it] }
        val user = named ?: image.defaultUser
        // No user-chosen user → the container runs as the default user with rootPassword
        // (the plain `password` vars are the last fallback).
        val password = named?.let { image.password.firstNotNullOfOrNull { env[it] } }
            ?: image.rootPassword.firstNotNullOfOrNull { env[it] }
            ?: image.password.firstNotNullOfOrNull { env[it] }
        // With no database env, the entry's default applies. For PostgreSQL, `POSTGRES_USER=app`
        // gives database `app`, and no user at all gives `postgres`. SQL Server and MariaDB fall
        // back to `""`.
        val database = image.database.firstNotNullOfOrNull { env[it] } ?: image.defaultDatabase(user)
        // An empty password is sent as null, so a variable that is set but blank means no
        // password.
        return ConnectionRequest(
            engine = image.engine.id,
            host = "localhost",
            port = port,
            database = database,
            user = user,
            password = password?.ifEmpty { null },
        )
    }
}
