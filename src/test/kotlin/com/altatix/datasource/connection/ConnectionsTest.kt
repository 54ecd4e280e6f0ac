/*
 * Exercises the connection manager end to end: the engine catalogue it offers, parsing pasted
 * links into forms, and saving, updating and deleting profiles. It also covers checking a
 * connection and listing schemas and table details. The check, objects and table tests talk to
 * PostgreSQL and MariaDB servers on this machine through Fixtures, creating their own tables
 * first. A second manager over the same temporary folder separates what was written to disk from
 * what lives only in memory, such as kept passwords.
 */
package com.altatix.datasource.connection

import com.altatix.datasource.Fixtures
import com.altatix.datasource.Fixtures.exec
import com.altatix.datasource.Fixtures.postgres
import com.altatix.datasource.Fixtures.refused
import com.altatix.datasource.Fixtures.sqlite
import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.browse.IndexInfo
import com.altatix.datasource.browse.Reference
import com.altatix.datasource.engine.DatabaseEngine
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConnectionsTest {
    @TempDir
    lateinit var dir: Path

    private fun req(engine: String, host: String = "127.0.0.1", port: Int? = null, database: String = "test", user: String = "postgres") =
        ConnectionRequest(engine = engine, host = host, port = port, database = database, user = user)

    @Test
    fun `engines offer seven forms with their fields and capabilities`() {
        val engines = Fixtures.manager(dir).engines().associateBy { it.id }
        assertEquals(DatabaseEngine.entries.toSet(), engines.keys)
        // SQLite is the only engine without a default port, as it opens a file.
        assertEquals(mapOf("postgresql" to 5432, "mysql" to 3306, "mariadb" to 3306, "sqlserver" to 1433, "cockroachdb" to 26257, "redis" to 6379, "sqlite" to null),
            engines.values.associate { it.id.id to it.defaultPort })
        // A SQLite form asks only for the file, carried in the database field.
        assertEquals(listOf("database" to "File"), engines[DatabaseEngine.SQLITE]!!.fields.map { it.id to it.label })
        assertEquals(listOf("host", "port", "database", "user", "password", "tls"), engines[DatabaseEngine.POSTGRESQL]!!.fields.map { it.id })
        // The database field is required for PostgreSQL but optional for MySQL.
        assertEquals(listOf(true, false), listOf(DatabaseEngine.POSTGRESQL, DatabaseEngine.MYSQL).map { e -> engines[e]!!.fields.first { it.id == "database" }.required })
        // Redis offers commands where every other engine offers query.
        assertEquals(listOf("browse", "commands", "write"), engines[DatabaseEngine.REDIS]!!.capabilities)
        assertTrue(engines.values.filter { it.id != DatabaseEngine.REDIS }.all { it.capabilities == listOf("browse", "query", "write") })
    }

    @Test
    fun `parse fills the form from a pasted link`() {
        val m = Fixtures.manager(dir)
        // Each parsed form prints as engine host:port/database user:password tls. An absent port
        // or password shows as null and an empty host or user as nothing; a null line means the
        // link was not recognised.
        fun p(url: String) = m.parse(url)?.run { "$engine $host:$port/$database $user:$password $tls" }
        assertEquals(
            listOf(
                "postgresql h:5433/db u:p@ss verify", "postgresql h:null/db u:null disable", "mysql 127.0.0.1:null/shop root:null disable",
                "mariadb h:3307/m x:y require",
                "sqlserver h:1433/x sa:pw require", "sqlserver h:1433/x sa:pw disable",
                "redis h:6380/2 :secret disable", "redis h:null/0 :null require",
                "sqlite :null//tmp/a.db :null disable", "sqlite :null/data/app.sqlite :null disable", "sqlite :null/./dev.db :null disable",
                null, null, null,
            ),
            listOf(
                "postgres://u:p%40ss@h:5433/db?sslmode=verify-full", "jdbc:postgresql://h/db?user=u", "mysql://root@127.0.0.1/shop",
                "jdbc:mariadb://h:3307/m?user=x&password=y&ssl=true",
                "jdbc:sqlserver://h:1433;databaseName=x;user=sa;password=pw;encrypt=true;trustServerCertificate=true", "mssql://sa:pw@h:1433/x",
                "redis://:secret@h:6380/2", "rediss://h",
                "jdbc:sqlite:/tmp/a.db", "sqlite:///data/app.sqlite", "./dev.db",
                "nonsense", "http://x/y.db", " ",
            ).map(::p),
        )
        // A parsed link gets a name built from its database and host.
        assertEquals("db @ h", m.parse("postgresql://h/db")!!.name)
    }

    @Test
    fun `saved connections persist without passwords, bad forms 400, unknown ids 404`() = runBlocking {
        val m = Fixtures.manager(dir)
        // A blank host is filled with localhost, and the password given on create is kept.
        val pg = m.create(req("postgresql", host = " ").copy(name = "b", password = "pw"))
        assertEquals(listOf("localhost", 5432, true), listOf(pg.host, pg.port, pg.passwordKept))
        val lite = m.sqlite(dir.resolve("a.db"))
        // The update form carries no password, yet the list below still shows the one from create
        // as kept. The id stays the same while host and writes change.
        val up = m.update(pg.id, req("postgresql").copy(name = "a", writes = true))
        assertEquals(listOf("a", "lite"), m.list().map { it.name })
        assertEquals(listOf(true, false), m.list().map { it.passwordKept })
        assertEquals(listOf("127.0.0.1", true, pg.id), listOf(up.host, up.writes, up.id))
        // A second manager over the same folder sees the same profiles but no kept passwords. So
        // passwords are held in memory, not written with the profiles.
        val again = Fixtures.manager(dir)
        assertEquals(m.list().map { it.copy(passwordKept = false) }, again.list())
        // disconnect drops the kept password.
        m.disconnect(pg.id)
        assertEquals(false, m.list().first().passwordKept)
        // The delete made through m is seen by again as well.
        m.delete(lite.id)
        assertEquals(listOf(pg.id), again.list().map { it.id })
        // Each bad form must fail with 400 and exactly this message. The remote host case spells
        // out the TLS rule.
        for ((form, message) in listOf(
            req("postgresql", user = " ") to "Give the user to sign in as.",
            req("postgresql", port = 70000) to "A port is a number from 1 to 65535.",
            req("postgresql", host = "db.example.com") to "db.example.com is not on this machine, so the connection must verify the server's certificate: choose TLS \"verify\", or reach it through a tunnel on localhost.",
            req("oracle") to "Choose an engine: postgresql, mysql, mariadb, sqlserver, cockroachdb, redis, sqlite.",
        )) assertEquals(message, refused(400, "DATABASE_REQUEST") { m.create(form) }.message)
        // The refused creates saved nothing.
        assertEquals(listOf(pg.id), m.list().map { it.id })
        // lite was deleted, so every call that names it gets 404.
        refused(404, "DATABASE_NOT_FOUND") { m.update(lite.id, req("postgresql")) }
        refused(404, "DATABASE_NOT_FOUND") { m.delete(lite.id) }
        refused(404, "DATABASE_NOT_FOUND") { m.objects(lite.id) }
        Unit
    }

    @Test
    fun `check reports the server or the stage that failed`() = runBlocking {
        val m = Fixtures.manager(dir)
        // Each check is reduced to the pair (ok, stage) plus the server text, which is empty when
        // null.
        suspend fun check(r: ConnectionRequest) = m.check(ConnectionCheckRequest(r)).run { listOf(ok, stage) to server.orEmpty() }
        val pg = check(req("postgresql"))
        assertEquals(listOf(true, null), pg.first)
        assertTrue(Regex("PostgreSQL \\d+\\.\\d+.*").matches(pg.second), pg.second)
        val maria = check(req("mariadb", user = "root"))
        assertEquals(listOf(true, null), maria.first)
        // MariaDB reports itself in the MySQL form, with MariaDB further on in the version.
        assertTrue(Regex("MySQL \\d+\\.\\d+.*MariaDB.*").matches(maria.second), maria.second)
        // The failing checks map in order. A missing SQLite file gives file, and port 1 with
        // nothing listening gives address. An unknown user gives login and a missing database
        // gives database. A Redis database that is not a number gives form.
        assertEquals(
            listOf("file", "address", "login", "database", "form").map { listOf(false, it) },
            listOf(
                req("sqlite", database = dir.resolve("none.db").toString()), req("postgresql", port = 1),
                req("mariadb", user = "conn_nobody"), req("postgresql", database = "conn_missing"), req("redis", database = "x"),
            ).map { check(it).first },
        )
    }

    @Test
    fun `objects lists schemas, the default first, and refuses Redis`() = runBlocking {
        // Everything is dropped first so that reruns against the same server start clean. CASCADE
        // removes conn_s together with its table and view.
        exec(Fixtures.POSTGRES_URL, "DROP SCHEMA IF EXISTS conn_s CASCADE", "DROP TABLE IF EXISTS conn_p",
            "CREATE SCHEMA conn_s", "CREATE TABLE conn_s.conn_t (id int)", "CREATE VIEW conn_s.conn_v AS SELECT 1 AS one", "CREATE TABLE conn_p (id int)")
        val m = Fixtures.manager(dir)
        val tree = m.objects(m.postgres().id)
        // The default schema comes first and is marked current.
        assertEquals("public" to true, tree.schemas.first().let { it.name to it.current })
        assertTrue(tree.schemas.first().tables.any { it.name == "conn_p" && it.kind == "table" })
        assertEquals(listOf("conn_t" to "table", "conn_v" to "view"), tree.schemas.first { it.name == "conn_s" }.tables.map { it.name to it.kind })
        // System schemas are left out, and the tree carries the server version.
        assertTrue(tree.schemas.none { it.name in setOf("pg_catalog", "information_schema") } && tree.server.startsWith("PostgreSQL"))
        // A Redis profile can be saved with an empty user, but it has no SQL objects to list.
        val redis = m.create(req("redis", database = "0", user = ""))
        assertEquals("Redis runs commands, not SQL: use its console and key list.", refused(400, "DATABASE_REQUEST") { m.objects(redis.id) }.message)
    }

    @Test
    fun `table opens columns, keys, indexes, references both ways and rows`() = runBlocking {
        // customer_id is g % 40 + 1, so g = 39 points at customer 40 and g = 40 wraps to 1, and
        // the foreign key always holds. ANALYZE refreshes the statistics before the table is
        // opened.
        exec(Fixtures.POSTGRES_URL, "DROP SCHEMA IF EXISTS conn_k CASCADE", "DROP TABLE IF EXISTS conn_orders, conn_customers",
            "CREATE TABLE conn_customers (id int PRIMARY KEY, email text NOT NULL UNIQUE)",
            "CREATE SCHEMA conn_k", "CREATE TABLE conn_k.conn_items (id int PRIMARY KEY, parent_id int REFERENCES conn_k.conn_items(id))",
            "CREATE TABLE conn_orders (id int PRIMARY KEY, customer_id int CONSTRAINT conn_orders_fk REFERENCES conn_customers(id), total numeric)",
            "CREATE INDEX conn_orders_customer_idx ON conn_orders (customer_id)",
            "INSERT INTO conn_customers SELECT g, 'c' || g FROM generate_series(1, 40) g",
            "INSERT INTO conn_orders SELECT g, g % 40 + 1, g FROM generate_series(1, 300) g",
            "ANALYZE conn_customers", "ANALYZE conn_orders")
        val m = Fixtures.manager(dir)
        val id = m.postgres().id
        val orders = m.table(id, "public", "conn_orders")
        val fk = Reference("conn_orders_fk", "public.conn_orders", listOf("customer_id"), "public.conn_customers", listOf("id"))
        // key is the column's position in the primary key, and references names the target as
        // schema.table.column. total has neither.
        assertEquals(listOf(1 to null, null to "public.conn_customers.id", null to null), orders.columns.map { it.key to it.references })
        assertEquals(listOf("id", "customer_id", "total"), orders.columns.map { it.name })
        // The indexes list the primary key first, then conn_orders_customer_idx, each with its
        // columns.
        assertEquals(listOf(IndexInfo("conn_orders_pkey", listOf("id"), true, true), IndexInfo("conn_orders_customer_idx", listOf("customer_id"), false)), orders.indexes)
        // conn_orders points out to customers, and nothing points at it.
        assertEquals(listOf(fk) to emptyList<Reference>(), orders.references to orders.referencedBy)
        // After ANALYZE, rows matches the 300 rows inserted.
        assertEquals(300L, orders.rows)
        // The preview quotes schema and table and stops at 100 rows.
        assertEquals("SELECT * FROM \"public\".\"conn_orders\" LIMIT 100", orders.preview)
        val customers = m.table(id, "public", "conn_customers")
        // The same foreign key shows from the other side, as referencedBy.
        assertEquals(listOf(fk), customers.referencedBy)
        assertEquals(ColumnInfo("email", "text", false), customers.columns[1])
        assertTrue(customers.indexes.any { it.unique && it.columns == listOf("email") } && customers.rows == 40L)
        // A schema name with "_" reaches the key lookups as it is, not as an escaped pattern.
        val items = m.table(id, "conn_k", "conn_items")
        // The self reference resolves within conn_k.
        assertEquals(listOf(1 to null, null to "conn_k.conn_items.id"), items.columns.map { it.key to it.references })
        assertEquals(listOf(true), items.indexes.map { it.primary })
        // A missing table gives 404.
        refused(404, "DATABASE_NOT_FOUND") { m.table(id, "public", "conn_none") }
        Unit
    }
}
