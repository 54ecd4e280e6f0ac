/*
 * Tests QueryManager: paging reads, and holding confirmed writes open until commit, rollback or
 * close. It also covers limits on page size, timeout, ids and parameters. Held results are freed
 * when they idle, exceed the open limit, lose their connection or the manager closes. on gives
 * each test the ids of its two profiles, and closes counts client connections on the server to
 * show that nothing is left open.
 */
package com.altatix.datasource.query

import com.altatix.datasource.Fixtures
import com.altatix.datasource.Fixtures.POSTGRES_URL
import com.altatix.datasource.Fixtures.exec
import com.altatix.datasource.Fixtures.postgres
import com.altatix.datasource.Fixtures.refused
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs statements on the PostgreSQL of this machine, through a read-only and a writable profile. */
class QueryManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The block runs with the manager as receiver, and use closes it even when an assertion fails.
     */
    private fun on(block: suspend QueryManager.(ro: String, rw: String) -> Unit) = runBlocking {
        val m = Fixtures.manager(dir)
        QueryManager(m).use { it.block(m.postgres().id, m.postgres(writes = true).id) }
    }

    /**
     * Each query here returns one column, so a row is reduced to its single value.
     */
    private fun QueryPage.values() = rows.map { it.single() }

    @Test
    fun runsAReadAndPagesIt() = on { ro, _ ->
        val first = run(QueryRequest(ro, "select g from generate_series(1, 9) g where g <= ?", listOf("5"), pageSize = 2))
        assertEquals(listOf("1", "2") to true, first.values() to first.more)
        assertEquals(listOf("3", "4") to true, next(first.id).let { it.values() to it.more })
        val last = next(first.id)
        // rowsRead counts rows across all pages: 2 + 2 + 1 = 5.
        assertEquals(Triple(listOf("5"), false, 5L), Triple(last.values(), last.more, last.rowsRead))
        // A result that ran out is closed, so its id is gone.
        refused(404, "DATABASE_NOT_FOUND") { next(first.id) }

        refused(422, "DATABASE_QUERY") { run(QueryRequest(ro, "select * from q_no_such_table")) }
        // A 5 s sleep against a 1 s timeout is refused as a limit.
        refused(422, "DATABASE_LIMIT") { run(QueryRequest(ro, "select pg_sleep(5)", timeoutSeconds = 1)) }

        val sleeping = coroutineScope {
            // runCatching keeps the failure inside the Deferred, so it surfaces on await instead
            // of cancelling coroutineScope. The caller names the run so that close can reach it
            // while it sleeps.
            async(Dispatchers.IO) { runCatching { run(QueryRequest(ro, "select pg_sleep(10)", id = "q-cancel-run")) } }
                .also { delay(1000); close("q-cancel-run") }
        }
        // Closing a running query turns its run into a cancellation.
        refused(409, "DATABASE_CANCELLED") { sleeping.await().getOrThrow() }
    }

    @Test
    fun writesOnlyOnceConfirmed() = on { ro, rw ->
        exec(POSTGRES_URL, "drop table if exists q_w", "create table q_w (id int, v int)", "insert into q_w values (1, 0), (2, 0)")
        val sum = suspend { run(QueryRequest(ro, "select sum(v) from q_w")).values() }
        // A read-only profile refuses a write even when it is confirmed.
        refused(403, "DATABASE_READ_ONLY") { run(QueryRequest(ro, "update q_w set v = 1", confirmWrite = true)) }
        // On a writable profile an unconfirmed write is held back with a reason, here that the
        // update has no WHERE.
        val unconfirmed = refused(409, "DATABASE_WRITE_UNCONFIRMED") { run(QueryRequest(rw, "update q_w set v = 1")) }
        assertTrue("no WHERE" in unconfirmed.message, unconfirmed.message)
        // Taken for a read, so it runs in a read-only transaction, which the server refuses.
        refused(403, "DATABASE_READ_ONLY") { run(QueryRequest(rw, "with d as (delete from q_w returning id) select * from d")) }

        val update = run(QueryRequest(rw, "update q_w set v = 1", confirmWrite = true))
        // A confirmed write runs but stays pending, reporting the 2 rows it changed.
        assertEquals(true to 2L, update.pending to update.updated)
        // A second write is refused while one is pending.
        refused(409, "DATABASE_WRITE_PENDING") { run(QueryRequest(rw, "delete from q_w where id = 1", confirmWrite = true)) }
        // The read still sees 0, since the update is not committed.
        assertEquals(listOf("0"), sum())
        assertTrue(commit(update.id).committed)
        assertEquals(listOf("2"), sum())

        val delete = run(QueryRequest(rw, "delete from q_w", confirmWrite = true))
        // rollback reports committed as false, and the sum stays 2.
        assertFalse(rollback(delete.id).committed)
        assertEquals(listOf("2"), sum())
        // A committed write is no longer held.
        refused(404, "DATABASE_NOT_FOUND") { commit(update.id) }
    }

    @Test
    fun pagesWithinItsLimits() = on { ro, _ ->
        val series = "select g from generate_series(1, 1500) g"
        // pageSize 0 still yields one row, and 5000 is held to 1000.
        assertEquals(1 to true, run(QueryRequest(ro, series, pageSize = 0)).let { it.rows.size to it.more })
        assertEquals(1000, run(QueryRequest(ro, series, pageSize = 5000)).rows.size)
        // A timeout of 0 does not lift the limit: the 3 s sleep is still stopped.
        refused(422, "DATABASE_LIMIT") { run(QueryRequest(ro, "select pg_sleep(3)", timeoutSeconds = 0)) }

        // An id with characters such as space or ! is refused, and so is short.
        refused(400, "DATABASE_REQUEST") { run(QueryRequest(ro, "select 1", id = "bad id!!")) }
        refused(400, "DATABASE_REQUEST") { run(QueryRequest(ro, "select 1", id = "short")) }
        // Two placeholders with one parameter are refused.
        refused(400, "DATABASE_REQUEST") { run(QueryRequest(ro, "select ?::int + ?::int", listOf("1"))) }

        // Kept open: the same id is refused, and a read has nothing to commit.
        run(QueryRequest(ro, series, id = "q-open-run", pageSize = 1))
        refused(409, "DATABASE_REQUEST") { run(QueryRequest(ro, "select 1", id = "q-open-run")) }
        refused(409, "DATABASE_REQUEST") { commit("q-open-run") }
        close("q-open-run")
        refused(404, "DATABASE_NOT_FOUND") { next("q-open-run") }

        // One page holds it all: closed at once, so the id is free again.
        assertFalse(run(QueryRequest(ro, "select 1", id = "q-one-page")).more)
        refused(404, "DATABASE_NOT_FOUND") { next("q-one-page") }
        assertEquals(listOf("2"), run(QueryRequest(ro, "select 2", id = "q-one-page")).values())
    }

    @Test
    fun pagesAWriteOnlyWhenItReturnsRows() = on { _, rw ->
        exec(POSTGRES_URL, "drop table if exists q_ret", "create table q_ret (id int)", "insert into q_ret values (1), (2), (3)")
        val plain = run(QueryRequest(rw, "update q_ret set id = id where id = 1", confirmWrite = true))
        // A write that returns no rows has no pages to ask for.
        refused(409, "DATABASE_REQUEST") { next(plain.id) }
        rollback(plain.id)

        // With RETURNING, the write pages like a read, two rows at a time, while it stays pending.
        val returning = run(QueryRequest(rw, "update q_ret set id = id * 10 returning id", pageSize = 2, confirmWrite = true))
        assertEquals(Triple(listOf("10", "20"), true, true), Triple(returning.values(), returning.more, returning.pending))
        val rest = next(returning.id)
        assertEquals(Triple(listOf("30"), false, true), Triple(rest.values(), rest.more, rest.pending))
        // Closing a pending write rolls it back, so the ids are 1, 2 and 3 again.
        close(returning.id)
        assertEquals(listOf("1", "2", "3"), run(QueryRequest(rw, "select id from q_ret order by id")).values())
    }

    @Test
    fun dropsWhatItHolds() = runBlocking {
        exec(POSTGRES_URL, "drop table if exists q_idle", "create table q_idle (v int)", "insert into q_idle values (0)")
        val m = Fixtures.manager(dir)
        val (ro, rw) = m.postgres().id to m.postgres(writes = true).id
        var caller: Job? = null
        // Cancels the caller as its run begins, so the cancel comes while it connects.
        val cancelling = object : Notifier {
            // Passes the work on to the no-op notifier and cancels caller if one is set. caller
            // stays null until the last run, so only that run is cut off.
            override fun begin(work: Work) = Notifier.NONE.begin(work).also { caller?.cancel() }
        }
        // Results idle for more than 1 s are dropped, and at most 2 are held open.
        QueryManager(m, cancelling, idle = 1.seconds, maxOpen = 2).use { q ->
            // Over the limit, the idlest read goes; a released connection loses its results.
            val reads = (1..3).map { q.run(QueryRequest(ro, "select g from generate_series(1, 3) g", pageSize = 1)).id }
            // The third read pushed out the first, which was the idlest.
            refused(404, "DATABASE_NOT_FOUND") { q.next(reads[0]) }
            // The second read still holds its cursor and gives its second row.
            assertEquals(listOf("2"), q.next(reads[1]).values())
            // Disconnecting the read-only profile releases its connection and the result held on
            // it.
            m.disconnect(ro)
            refused(404, "DATABASE_NOT_FOUND") { q.next(reads[1]) }
            // Left idle, a pending write is rolled back.
            val write = q.run(QueryRequest(rw, "update q_idle set v = 1", confirmWrite = true))
            // 1.5 s passes the 1 s idle limit.
            delay(1500)
            refused(404, "DATABASE_NOT_FOUND") { q.commit(write.id) }
            // The update was rolled back, so v is still 0.
            assertEquals(listOf("0"), q.run(QueryRequest(rw, "select v from q_idle")).values())
            // A run cancelled while it connects closes the connection it opened.
            closes { launch { q.run(QueryRequest(ro, "select 1")) }.also { caller = it }.join() }
        }
        // Closing the manager closes every result it holds, a pending write with them.
        closes {
            QueryManager(m).use { q ->
                repeat(15) { q.run(QueryRequest(ro, "select g from generate_series(1, 3) g", pageSize = 1)) }
                q.run(QueryRequest(rw, "update q_idle set v = 2", confirmWrite = true))
            }
        }
    }

    /** What [block] opens is closed again within a few seconds: the server's client connections fall back. */
    private suspend fun closes(block: suspend () -> Unit) {
        // Counts client backends in pg_stat_activity. The counting connection is one of them, in
        // both the before and the after count.
        fun backends() = DriverManager.getConnection(POSTGRES_URL).use { c ->
            c.createStatement().executeQuery("select count(*) from pg_stat_activity where backend_type = 'client backend'").run { next(); getInt(1) }
        }
        val before = backends()
        block()
        // Polls every 100 ms. If the count is still above its start after 5 s, withTimeoutOrNull
        // gives null and the assertion fails.
        assertNotNull(withTimeoutOrNull(5.seconds) { while (backends() > before) delay(100) }, "a connection was left open")
    }
}
