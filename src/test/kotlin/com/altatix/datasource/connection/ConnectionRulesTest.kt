/*
 * Checks two rules of the connection layer against fixed inputs: how ConnectFailure.of sorts a
 * connect error into a stage name, and how the manager normalizes or refuses a connection form per
 * engine when it is created. The failure cases are built from plain exceptions, so no server is
 * needed. The forms go through a manager kept in a temporary folder.
 */
package com.altatix.datasource.connection

import com.altatix.datasource.Fixtures
import com.altatix.datasource.Fixtures.refused
import com.altatix.datasource.engine.DatabaseEngine
import java.net.ConnectException
import java.nio.file.Path
import java.sql.SQLException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConnectionRulesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `connect failures are classed by stage`() {
        val pg = DatabaseEngine.POSTGRESQL
        // The stage is the first element of the pair that ConnectFailure.of returns. PostgreSQL is
        // the engine unless another is given.
        fun stage(e: Throwable, engine: DatabaseEngine = pg) = ConnectFailure.of(engine, e).first
        // Read the cases in pairs. The same state 08004 gives login for a password message but
        // database otherwise. An SSLException cause gives tls even under a login state. A wrapped
        // ConnectException gives address, and an unrelated exception falls to connect. Under
        // SQLite the same login state becomes file.
        assertEquals(
            listOf("login", "login", "login", "address", "database", "database", "tls", "address", "tls", "address", "connect", "file"),
            listOf(
                stage(SQLException("no", "28P01")), stage(SQLException("no", "HY000", 1045)),
                stage(SQLException("bad password", "08004")), stage(SQLException("too many", "08004")),
                stage(SQLException("no", "3D000")), stage(SQLException("no", "42000", 1049)),
                stage(SQLException("no", "28000", SSLException("handshake"))), stage(RuntimeException(ConnectException("refused"))),
                stage(SQLException("The server does not support SSL", "08001")), stage(SQLException("gone", "08006")),
                stage(IllegalStateException("boom")), stage(SQLException("no", "28000"), DatabaseEngine.SQLITE),
            ),
        )
        // The outer message is blank, so the text comes from the ConnectException cause and is cut
        // to its first line.
        assertEquals("address" to "refused", ConnectFailure.of(pg, RuntimeException(" ", ConnectException("refused\nat line 2"))))
    }

    @Test
    fun `forms are checked per engine when created`() = runBlocking {
        val m = Fixtures.manager(dir)
        fun r(engine: String, host: String = "", port: Int? = null, database: String = "d", tls: String = "disable") =
            ConnectionRequest(engine = engine, host = host, port = port, database = database, user = "u", tls = tls)
        // Each saved form prints as host:port/database and TLS id. A blank host becomes localhost
        // with the engine's default port, and a blank Redis database becomes 0. SQLite drops host
        // and port and trims the file path.
        assertEquals(
            listOf(
                "localhost:5432/d disable", "localhost:26257/ disable", "localhost:1433/ disable", "localhost:6379/0 disable",
                "localhost:6379/255 disable", "[::1]:1/d disable", "db.localhost:65535/d disable", "127.1.2.3:3306/d disable",
                "db.example.com:3306/d verify", ":null/x.db disable",
            ),
            listOf(
                r("postgresql"), r("cockroachdb", database = ""), r("sqlserver", database = ""), r("redis", database = " "),
                r("redis", database = "255"), r("postgresql", "[::1]", 1), r("mariadb", "db.localhost", 65535),
                r("mysql", "127.1.2.3"), r("mysql", "db.example.com", tls = "verify"), r("sqlite", "h", 5, " x.db "),
            ).map { m.create(it).run { "$host:$port/$database ${tls.id}" } },
        )
        // Each of these is refused: a blank required database, a Redis database outside 0 to 255
        // or not a number, and port 0. So are a host or database name with stray characters, an
        // unknown TLS mode, and a host that is not local without TLS verify.
        for (bad in listOf(
            r("postgresql", database = " "), r("sqlite", database = " "), r("redis", database = "256"), r("redis", database = "-1"),
            r("redis", database = "a"), r("postgresql", port = 0), r("postgresql", "127.0.0.1.example"),
            r("postgresql", "db.example.com", tls = "require"), r("postgresql", tls = "none"), r("postgresql", "a b"), r("postgresql", database = "a/b"),
        )) refused(400, "DATABASE_REQUEST") { m.create(bad) }
        // Only the ten accepted forms were saved; the refused ones left nothing behind.
        assertEquals(10, m.list().size)
    }
}
