/*
 * Tests how index use is measured from query plans. One test runs a query on real PostgreSQL,
 * MariaDB and SQLite and expects the measurer to name the index it used. The others feed fixed
 * plan text for MySQL, CockroachDB and SQL Server to the parsers, some through Canned, a fake JDBC
 * connection. They check the elapsed milliseconds and which indexes count as used.
 */
package com.altatix.datasource.index

import com.altatix.datasource.Fixtures
import com.altatix.datasource.Fixtures.MARIADB_URL
import com.altatix.datasource.Fixtures.POSTGRES_URL
import com.altatix.datasource.Fixtures.exec
import com.altatix.datasource.Fixtures.mariadb
import com.altatix.datasource.Fixtures.postgres
import com.altatix.datasource.Fixtures.refused
import com.altatix.datasource.Fixtures.sqlite
import com.altatix.datasource.agent.IndexMeasurement
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PlansTest {
    @TempDir
    lateinit var dir: Path

    /** A connection whose every query answers [rows], one string column; what it was asked lands in [sent]. */
    private class Canned(schema: String, vararg rows: String) {
        val sent = mutableListOf<String>()
        /**
         * Builds a dynamic proxy of a JDBC interface that sends every method call to answer, with
         * the method name and arguments. Methods that answer does not name return null.
         */
        private fun <T> fake(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a -> answer(m.name, a) })
        /**
         * The cursor starts before the first row, and next moves it on until it passes the last.
         * It is shared by every query on this connection and never rewinds.
         */
        private var row = -1
        /**
         * getString answers the current row, whatever column is asked.
         */
        private val results = fake(ResultSet::class.java) { n, _ -> if (n == "next") ++row < rows.size else if (n == "getString") rows[row] else null }
        /**
         * Each executeQuery records its SQL in sent and returns the same result set.
         */
        private val statement = fake(Statement::class.java) { n, a -> if (n == "executeQuery") results.also { sent += a!![0] as String } else null }
        /**
         * getSchema and getCatalog both answer the schema given, so the parser sees it however its
         * engine names the current schema.
         */
        val connection: Connection = fake(Connection::class.java) { n, _ -> if (n == "createStatement") statement else if (n == "getSchema" || n == "getCatalog") schema else null }
    }

    @Test
    fun measuresTheIndexAQueryUses() = runBlocking<Unit> {
        val create = arrayOf("drop table if exists q_ix", "create table q_ix (id int, c int)")
        val index = arrayOf("create index q_ix_c on q_ix (c)")
        // MariaDB stops a recursion at 1000 rounds, so the 2000 rows come in two halves.
        val recursive = "insert into q_ix with recursive s(n) as (select 1 union all select n + 1 from s where n < 1000) " +
            "select n, n from s union all select n + 1000, n + 1000 from s"
        // 2000 rows and fresh statistics lead each planner to use the index for c = 42.
        exec(POSTGRES_URL, *create, "insert into q_ix select g, g from generate_series(1, 2000) g", *index, "analyze q_ix")
        exec(MARIADB_URL, *create, recursive, *index, "analyze table q_ix")
        val file = dir.resolve("q.db")
        exec("jdbc:sqlite:$file", *create, recursive, *index, "analyze")

        val m = Fixtures.manager(dir)
        val measure = IndexMeasurement(m)
        val query = "select * from q_ix where c = 42"
        // Each schema is that engine's name for the current one: public, the MariaDB database
        // test, and SQLite's main.
        for ((id, schema) in listOf(m.postgres().id to "public", m.mariadb().id to "test", m.sqlite(file).id to "main")) {
            assertEquals(listOf("q_ix_c"), measure.measure(id, IndexProbe(schema, "q_ix", listOf("c"), query)).used, schema)
        }
        val pg = m.postgres().id
        // A delete is refused, as is a probe with no columns.
        refused(422, "DATABASE_REFUSED") { measure.measure(pg, IndexProbe("public", "q_ix", listOf("c"), "delete from q_ix where c = 42")) }
        refused(422, "DATABASE_REFUSED") { measure.measure(pg, IndexProbe("public", "q_ix", emptyList(), query)) }
    }

    @Test
    fun readsMysqlTrees() {
        val tree = """
            -> Nested loop inner join  (cost=3.2 rows=4) (actual time=0.050..1.250 rows=4 loops=1)
                -> Index lookup on o using ix_orders_customer (customer_id=42)  (cost=1.1 rows=4) (actual time=0.030..0.040 rows=4 loops=1)
                -> Index range scan on o using ix_orders_date over ('2024' < created)  (cost=1 rows=1) (actual time=0..0 rows=0 loops=0)
                -> Single-row index lookup on c using ix_shared (id=o.customer_id)  (cost=0.3 rows=1) (actual time=0.002..0.002 rows=1 loops=4)
        """.trimIndent()
        // The probe's table is orders, read under the alias o.
        val probe = IndexProbe("shop", "orders", listOf("customer_id"), "select * from orders o join customers c on c.id = o.customer_id where o.customer_id = 42")
        val indexes = setOf("ix_orders_customer", "ix_orders_date", "ix_shared")
        val plan = MysqlPlans.forServer("8.4.0").measure(Canned("shop", tree).connection, probe, indexes)
        // millis is the end of the root node's actual time, 1.250. ix_orders_date ran with
        // loops=0, and ix_shared is read on c, the customers alias. So only ix_orders_customer
        // counts.
        assertEquals(1.25 to listOf("ix_orders_customer"), plan.millis to plan.used)

        // 5.7.44 and 8.0.17 get the estimating reader. 8.0.19-log runs EXPLAIN ANALYZE, and 8.4.0
        // adds FORMAT=TREE.
        assertSame(EstimatedMysqlPlans, MysqlPlans.forServer("5.7.44"))
        assertSame(EstimatedMysqlPlans, MysqlPlans.forServer("8.0.17"))
        for ((version, command) in listOf("8.0.19-log" to "EXPLAIN ANALYZE select", "8.4.0" to "EXPLAIN ANALYZE FORMAT=TREE select")) {
            val canned = Canned("shop", tree)
            MysqlPlans.forServer(version).measure(canned.connection, probe, indexes)
            // Only the text before the " *" of select * is compared, so this checks just the
            // EXPLAIN prefix each version gets. single also requires exactly one statement sent.
            assertEquals(command, canned.sent.single().substringBefore(" *"), version)
        }
    }

    @Test
    fun readsCockroachPlans() {
        // execution time gives millis. Each node names its index as table@index and carries an
        // actual row count only when it ran.
        val lines = """
            planning time: 1ms
            execution time: 5.6ms
            • index join
            │ actual row count: 3
            │ table: orders@orders_pkey
            │
            └── • scan
                  actual row count: 3
                  table: orders@orders_customer_idx
            • scan
              table: orders@orders_date_idx
        """.trimIndent().lines().toTypedArray()
        val probe = IndexProbe("public", "orders", listOf("customer_id"), "select * from orders where customer_id = 42")
        val plan = CockroachPlans.measure(Canned("public", *lines).connection, probe, setOf("orders_customer_idx", "orders_date_idx"))
        // orders_pkey is not among the indexes asked about, and the date scan has no actual row
        // count. So only orders_customer_idx is used, and millis is 5.6.
        assertEquals(5.6 to listOf("orders_customer_idx"), plan.millis to plan.used)
    }

    @Test
    fun readsSqlServerShowPlans() {
        // Builds one Index Seek node with its execution count and the index in brackets, in the
        // form of SQL Server's showplan XML.
        fun seek(index: String, executions: Int) =
            """<RelOp PhysicalOp="Index Seek"><RunTimeInformation><RunTimeCountersPerThread Thread="0" ActualExecutions="$executions"/></RunTimeInformation>""" +
                """<IndexScan><Object Database="[db]" Schema="[dbo]" Table="[orders]" Index="[$index]"/></IndexScan></RelOp>"""
        val xml = """<ShowPlanXML xmlns="http://schemas.microsoft.com/sqlserver/2004/07/showplan"><BatchSequence><Batch><Statements>""" +
            """<StmtSimple><QueryPlan><QueryTimeStats CpuTime="2" ElapsedTime="7"/>${seek("ix_orders_customer", 1)}${seek("ix_orders_date", 0)}""" +
            "</QueryPlan></StmtSimple></Statements></Batch></BatchSequence></ShowPlanXML>"
        val probe = IndexProbe("dbo", "orders", listOf("customer_id"), "select * from orders where customer_id = 42")
        val indexes = setOf("ix_orders_customer", "ix_orders_date")
        val plan = SqlServerPlans.parse(xml, "db", probe, indexes)
        // ElapsedTime 7 gives millis. ix_orders_date ran 0 times and is left out.
        assertEquals(7.0 to listOf("ix_orders_customer"), plan.millis to plan.used)
        // A plan without the showplan elements is refused with an SQLException.
        assertThrows<SQLException> { SqlServerPlans.parse("<Plan/>", "db", probe, indexes) }
    }
}
