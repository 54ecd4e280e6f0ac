/*
 * Tests how database sources are discovered: settings read from files in a project folder, running
 * Docker containers, and ports answering on this machine, each becoming a FoundSource. The files
 * are written under p in a temporary folder, while the manager's store lives apart under store.
 * The first and last tests expect a running container named shop-db-1, and the first also expects
 * MySQL and Redis on this machine.
 */
package com.altatix.datasource.discover

import com.altatix.datasource.Fixtures
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiscoveryTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each name is a path under p. Parent folders are created and the text's indent is trimmed.
     */
    private fun write(vararg files: Pair<String, String>) = files.forEach { (name, text) ->
        dir.resolve("p/$name").also { it.parent.createDirectories() }.writeText(text.trimIndent())
    }

    /**
     * Gives one line per source: engine host:port/database user file. file names the file,
     * container or "this machine" it came from.
     */
    private fun FoundSource.line() = "${engine.id} $host:$port/$database $user $file"

    @Test
    fun `found lists the folder's files, containers and answering ports, marking saved ones`() = runBlocking {
        // .env yields two sources: one from DATABASE_URL, and one from the POSTGRES_ variables
        // with localhost and the default port. The compose service maps host port 5544, and its
        // database falls back to the user bob. fake.db is not a SQLite file and yields nothing.
        write(
            ".env" to """
                DATABASE_URL=postgres://app:pw@db.example.com:5433/shop
                POSTGRES_USER=alice
                POSTGRES_DB=orders
                POSTGRES_PASSWORD=secret
            """,
            "docker-compose.yml" to """
                services:
                  db:
                    image: postgres:16
                    environment:
                      POSTGRES_USER: bob
                    ports:
                      - "5544:5432"
            """,
            "application.properties" to "spring.datasource.url=jdbc:mysql://localhost:3307/app?user=carol",
            "fake.db" to "not a database at all",
        )
        dir.resolve("p/data").createDirectories()
        Fixtures.exec("jdbc:sqlite:${dir.resolve("p/data/app.db")}", "CREATE TABLE t (x)")
        // The second folder is the project that gets scanned.
        val m = Fixtures.manager(dir.resolve("store"), dir.resolve("p"))
        val found = m.found()
        assertEquals(
            setOf(
                "postgresql db.example.com:5433/shop app .env", "postgresql localhost:5432/orders alice .env",
                "postgresql localhost:5544/bob bob docker-compose.yml", "mysql localhost:3307/app carol application.properties",
                "sqlite :null/data/app.db  data/app.db", "postgresql localhost:5432/test postgres docker: shop-db-1",
                "mysql localhost:3306/  this machine", "redis localhost:6379/  this machine",
            ),
            found.map { it.line() }.toSet(),
        )
        // Eight sources, so none is listed twice.
        assertEquals(8, found.size)
        // Passwords were found in .env and in the container's environment. A port that merely
        // answers gives none.
        assertEquals(listOf(true, true, false), listOf(".env", "docker: shop-db-1", "this machine").map { f -> found.first { it.file == f }.passwordFound })
        val docker = found.first { it.file == "docker: shop-db-1" }
        // Creating with found set to the container's id keeps the found password, though the form
        // gives none. From then on, found ties that source to the saved id.
        val saved = m.create(ConnectionRequest(engine = "postgresql", host = "localhost", port = 5432, database = "test", user = "postgres", found = docker.id))
        assertEquals(true, saved.passwordKept)
        assertEquals(listOf(docker.id to saved.id), m.found().filter { it.saved != null }.map { it.id to it.saved })
        // A form that sends an empty password field still keeps the found one.
        assertEquals(true, m.create(ConnectionRequest(engine = "postgresql", host = "localhost", database = "test", user = "postgres", password = "", found = docker.id)).passwordKept)
    }

    @Test
    fun `env, compose and spring files are read by their rules`() = runBlocking {
        // The .env rules: the export prefix, single or double quotes and trailing # comments are
        // stripped, and pgsql maps to postgresql. old/.env names oracle and yields nothing.
        // svc/.env gives no source of its own but supplies the variables that compose.yaml
        // expands.
        write(
            ".env" to """
                # laravel
                export DB_CONNECTION="pgsql" # the engine
                DB_HOST=127.0.0.1
                DB_PORT='5499'
                DB_DATABASE=shop # main
                DB_USERNAME=shopper
            """,
            "old/.env" to "DB_CONNECTION=oracle\nDB_DATABASE=legacy\nDB_USERNAME=x",
            "svc/.env" to "PG_PORT=5434\nAPP_USER=owner",
            "svc/compose.yaml" to """
                services:
                  pg:
                    image: postgres:16
                    environment:
                      - POSTGRES_USER=${'$'}{APP_USER}
                    ports: ["${'$'}{PG_PORT:-5433}:5432"]
                  my:
                    image: mysql:8
                    environment: {MYSQL_DATABASE: app}
                    ports:
                      - target: 3306
                        published: "${'$'}{MY_PORT:-3310}"
                  cache:
                    image: redis:7
            """,
            "conf/application.yml" to """
                spring:
                  datasource:
                    url: "${'$'}{DB_URL:jdbc:postgresql://localhost:5440/inventory?user=urluser}"
                    username: stock
            """,
        )
        // ${PG_PORT:-5433} becomes 5434 because svc/.env sets it, while ${MY_PORT:-3310} falls
        // back to 3310. The MySQL user defaults to root, and the Redis service, which has no
        // ports, yields no source. In the Spring file the ${DB_URL:...} default is used, and
        // username stock replaces urluser from the link.
        assertEquals(
            setOf(
                "postgresql 127.0.0.1:5499/shop shopper .env", "postgresql localhost:5434/owner owner svc/compose.yaml",
                "mysql localhost:3310/app root svc/compose.yaml", "postgresql localhost:5440/inventory stock conf/application.yml",
            ),
            Fixtures.manager(dir.resolve("store"), dir.resolve("p")).found()
                .filter { !it.file.startsWith("docker") && it.file != "this machine" }.map { it.line() }.toSet(),
        )
    }

    @Test
    fun `docker lists running database containers with port and env`() {
        // Each container is read for name, engine, port, two environment values and whether it
        // belongs to the scanned folder. shop-db-1 was not started from dir, so inFolder is false.
        val running = DockerDatabases().running(dir).map { listOf(it.name, it.engine, it.port, it.env["POSTGRES_PASSWORD"], it.env["PATH"], it.inFolder) }
        assertEquals(listOf(listOf("shop-db-1", DatabaseEngine.POSTGRESQL, 5432, "secret", "/usr/bin", false)), running)
    }
}
