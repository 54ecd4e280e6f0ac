package com.altatix.datasource.query

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.Resolved
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.SQLTimeoutException
import java.sql.Statement
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Runs statements against the [ConnectionManager]'s connections, keeps open results and pending writes, and pages
 * through them.
 */
class QueryManager(
    internal val connections: ConnectionManager,
    private val notifier: Notifier = Notifier.NONE,
    private val idle: Duration = 5.minutes,
    private val maxOpen: Int = MAX_OPEN,
) : AutoCloseable {
    // Runs the idle timers and the closing of dropped results.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val open = ConcurrentHashMap<String, OpenQuery>()
    private val running = ConcurrentHashMap<String, RunControl>()

    // Limits how many statements run at once against one connection profile.
    private val perConnection = ConcurrentHashMap<String, Semaphore>()
    private val cells = CellReader(CELL_CHARS)

    init {
        // Drops whatever is held against a connection when it is released.
        connections.onRelease(::release)
    }

    /** Runs a single statement, and returns its first page. A read's results are kept and [next] walks them. */
    suspend fun run(request: QueryRequest): QueryPage {
        // A missing or blank id gets a random UUID, which is 36 letters, digits and dashes and so
        // passes ID.
        val id = request.id?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        if (!id.matches(ID)) {
            throw DataSourceException(400, "DATABASE_REQUEST", "A run's id is letters, digits and dashes, 8 to 64 of them.")
        }
        // An id still held by an open result or a running statement is refused. open[id] = query
        // would otherwise replace the older entry.
        if (open.containsKey(id) || running.containsKey(id)) {
            throw DataSourceException(
                409,
                "DATABASE_REQUEST",
                "A run with that id is already open.",
            )
        }

        val resolved = connections.resolve(request.connection)
        val check = StatementGuard.check(request.sql, resolved.sql.backslashEscapes)
        // Writes are checked before the run is registered, so a refused write never takes a permit
        // or an id.
        if (check.kind != StatementKind.READ) admitWrite(resolved, check, request.confirmWrite)

        // A page size of 0 becomes 1 and 5000 becomes 1000; a timeout of 0 becomes 1 second.
        val pageSize = request.pageSize.coerceIn(1, MAX_PAGE)
        val timeoutSeconds = request.timeoutSeconds.coerceIn(1, MAX_TIMEOUT_SECONDS)
        val control = RunControl(resolved.profile.id)
        // Registered before waiting for a permit, so close(id) or release can cancel a run still
        // queued. execute checks control.cancelled before preparing. A run that took the id since
        // the check above is refused the same way.
        if (running.putIfAbsent(id, control) != null || open.containsKey(id)) {
            running.remove(id, control)
            throw DataSourceException(409, "DATABASE_REQUEST", "A run with that id is already open.")
        }
        return try {
            // One semaphore per profile id, made on first use. A fifth run on the same profile
            // suspends until one of the four finishes.
            perConnection.computeIfAbsent(resolved.profile.id) { Semaphore(RUNNING_PER_CONNECTION) }.withPermit {
                val progress = notifier.begin(Work("database-query", "${check.verb} on ${resolved.profile.name}"))
                try {
                    val page = execute(id, control, resolved, check, request.params, pageSize, timeoutSeconds)
                    progress.done("")
                    page
                } catch (e: CancellationException) {
                    progress.cancelled()
                    throw e
                } catch (e: InterruptedException) {
                    progress.cancelled()
                    throw e
                } catch (e: Throwable) {
                    progress.failed(FailureReason.of(e))
                    throw e
                }
            }
        } finally {
            // Removed whatever the outcome. A kept result lives on in open, not here.
            running.remove(id)
        }
    }

    /** Returns the next page of an open result. */
    suspend fun next(id: String): QueryPage {
        val query = open[id] ?: throw closed()
        return query.lock.withLock {
            // A commit, a rollback or an expiry may have closed it while this was waiting for its turn.
            if (open[id] !== query) throw closed()
            val results =
                query.results
                    ?: throw DataSourceException(
                        409,
                        "DATABASE_REQUEST",
                        "This write returned no rows to page through.",
                    )
            // A read is closed the moment it runs out, so one still open has to be on a row.
            if (!query.onRow && !query.write) throw closed()

            // Marked as used before reading, so trim does not pick it as the idlest while a page
            // is read.
            query.lastUsed = System.nanoTime()
            val started = System.nanoTime()
            val page =
                try {
                    query.statement.cancellable {
                        readPage(results, query.columns, query.pageSize, query.onRow)
                    }
                } catch (cancelled: CancellationException) {
                    // A page cut mid-read leaves the cursor somewhere unknown, so the result is
                    // not resumed.
                    drop(query)
                    throw cancelled
                } catch (e: SQLException) {
                    drop(query)
                    throw failed(e)
                }

            query.onRow = page.onRow
            query.rowsRead += page.rows.size
            // A read that ran out is closed now. A write stays open, with its idle timer
            // restarted.
            if (!page.more && !query.write) drop(query) else expireLater(query)

            QueryPage(
                id = id,
                connection = query.connectionId,
                kind = query.kind,
                verb = query.verb,
                columns = query.columns,
                rows = page.rows,
                large = page.large,
                more = page.more,
                rowsRead = query.rowsRead,
                limit = page.limit,
                updated = query.updated,
                pending = query.write,
                timings = QueryTimings(connectMillis = 0, executeMillis = 0, fetchMillis = millisSince(started)),
            )
        }
    }

    /** Cancels a running statement and closes its open result, if any. */
    suspend fun close(id: String) {
        // Cancels first so a statement still executing stops. An id that is neither running nor
        // open returns quietly.
        running[id]?.cancel()
        val query = open.remove(id) ?: return
        // JDBC close blocks, so it runs on the IO dispatcher.
        runInterruptible(Dispatchers.IO) { query.close() }
    }

    /** Commits a pending write. */
    suspend fun commit(id: String): WriteOutcome = finish(id, commit = true)

    /** Rolls back a pending write. */
    suspend fun rollback(id: String): WriteOutcome = finish(id, commit = false)

    private suspend fun finish(
        id: String,
        commit: Boolean,
    ): WriteOutcome {
        val query =
            open[id]
                ?: throw DataSourceException(
                    404,
                    "DATABASE_NOT_FOUND",
                    "That change is no longer waiting: it was committed, rolled back, or rolled back after waiting too long.",
                )
        if (!query.write) throw DataSourceException(409, "DATABASE_REQUEST", "A read has nothing to commit.")
        // Ordered behind any page still being read from the same result.
        return query.lock.withLock {
            // The expiry may have won the wait: a transaction we no longer hold has nothing to commit.
            if (!open.remove(id, query)) throw DataSourceException(404, "DATABASE_NOT_FOUND", "That change is no longer waiting.")
            try {
                // The entry is already gone, so a failed commit leaves nothing to retry or roll
                // back later.
                runInterruptible(Dispatchers.IO) { query.close(commit) }
            } catch (e: SQLException) {
                throw DataSourceException(
                    422,
                    "DATABASE_QUERY",
                    "The commit failed, so nothing was kept: ${e.firstLine()}",
                )
            }
            // For example, 1 gives " (1 row)", 3 gives " (3 rows)" and null gives nothing.
            val rows = query.updated?.let { " ($it row${if (it == 1L) "" else "s"})" } ?: ""
            WriteOutcome(
                run = id,
                committed = commit,
                message =
                    if (commit) {
                        "${query.verb} committed" + rows + "."
                    } else {
                        "${query.verb} rolled back" + rows + ": nothing changed."
                    },
            )
        }
    }

    /** Cancels the statements running against [connectionId] and drops its open results. */
    fun release(connectionId: String) {
        running.values.filter { it.connectionId == connectionId }.forEach(RunControl::cancel)
        // Filtered into a list first, so drop can remove entries from open while it walks them.
        open.values.filter { it.connectionId == connectionId }.forEach(::drop)
    }

    override fun close() {
        running.values.forEach(RunControl::cancel)
        open.values.forEach(::drop)
        scope.cancel()
    }

    private fun admitWrite(
        resolved: Resolved,
        check: SqlCheck,
        confirmed: Boolean,
    ) {
        // Checked in this order: a read-only profile refuses a write before any pending-write or
        // confirmation check.
        if (!resolved.profile.writes) {
            throw DataSourceException(
                403,
                "DATABASE_READ_ONLY",
                "${resolved.profile.name} is read-only, and ${check.verb} changes " +
                    "${if (check.kind == StatementKind.SCHEMA) "its schema" else "data"}. " +
                    "Turn on \"Allow writes\" in its settings to run it.",
            )
        }
        // One pending write per connection.
        if (open.values.any { it.connectionId == resolved.profile.id && it.write }) {
            throw DataSourceException(
                409,
                "DATABASE_WRITE_PENDING",
                "A change is already waiting on ${resolved.profile.name}: commit it or roll it back first.",
            )
        }
        // A write runs only once it is confirmed.
        if (!confirmed) {
            val what = if (check.kind == StatementKind.SCHEMA) "changes the schema of" else "changes data in"
            throw DataSourceException(
                409,
                "DATABASE_WRITE_UNCONFIRMED",
                "${check.verb} $what ${resolved.profile.name}." + check.warning?.let { " $it" }.orEmpty() +
                    " It runs in a transaction you then commit or roll back.",
            )
        }
    }

    private suspend fun execute(
        id: String,
        control: RunControl,
        resolved: Resolved,
        check: SqlCheck,
        params: List<String>,
        pageSize: Int,
        timeoutSeconds: Int,
    ): QueryPage {
        val write = check.kind != StatementKind.READ
        val t0 = System.nanoTime()
        // Connects under NonCancellable so a cancel cannot cut it halfway. A caller cancelled
        // meanwhile never gets the connection back from withContext, so it is closed here;
        // otherwise the finally closes it, and the cancel is seen just after.
        var opened: Connection? = null
        val connection =
            try {
                withContext(NonCancellable + Dispatchers.IO) { resolved.connect(write).also { opened = it } }
            } catch (e: CancellationException) {
                opened?.let { withContext(NonCancellable + Dispatchers.IO) { closeQuietly(null, it) } }
                throw e
            }
        val connected = System.nanoTime()

        var statement: PreparedStatement? = null
        var kept = false
        try {
            currentCoroutineContext().ensureActive()
            if (control.cancelled) throw cancelled()
            // Forward-only and read-only: pages only move forward and never change rows.
            val prepared = connection.prepareStatement(check.sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
            statement = prepared
            control.statement = prepared
            // A hint for the driver to fetch about one page per round trip.
            prepared.fetchSize = pageSize
            prepared.queryTimeout = timeoutSeconds
            bind(resolved, prepared, params)

            val hasResults = prepared.cancellable { prepared.execute() }
            val executed = System.nanoTime()
            val results: ResultSet? = if (hasResults) prepared.resultSet else null
            val updated =
                if (results == null) {
                    // A driver without large counts falls back to the int count. A count of -1
                    // means no count, which becomes null.
                    runCatching { prepared.largeUpdateCount }
                        .getOrElse { prepared.updateCount.toLong() }
                        .takeIf { it >= 0 }
                } else {
                    null
                }
            val columns = results?.let { columnsOf(it.metaData) }.orEmpty()
            val page =
                if (results == null) {
                    Page(emptyList(), emptyList(), false, null, false)
                } else {
                    prepared.cancellable { readPage(results, columns, pageSize, onRow = false) }
                }
            // A cancel that came while the statement was answering still wins.
            if (control.cancelled) throw cancelled()

            val durations =
                QueryTimings(
                    connectMillis = millis(t0, connected),
                    executeMillis = millis(connected, executed),
                    fetchMillis = millisSince(executed),
                )

            // A write is kept even without rows, because it waits for a commit or rollback. A read
            // is kept only if rows remain. A read that fits in its first page is closed by the
            // finally below.
            if (write || page.more) {
                val query =
                    OpenQuery(
                        id = id,
                        connectionId = resolved.profile.id,
                        connection = connection,
                        statement = prepared,
                        results = results,
                        columns = columns,
                        kind = check.kind,
                        verb = check.verb,
                        pageSize = pageSize,
                    )
                query.onRow = page.onRow
                query.rowsRead = page.rows.size.toLong()
                query.updated = updated
                open[id] = query
                kept = true
                // Runs before trim so the new entry has the newest lastUsed, and trim drops older
                // reads ahead of it.
                expireLater(query)
                trim()
            }

            // A read the parser could not parse was judged by its first word alone.
            val warning =
                check.warning
                    ?: if (!check.parsed && check.kind == StatementKind.READ) UNPARSED else null

            return QueryPage(
                id = id,
                connection = resolved.profile.id,
                kind = check.kind,
                verb = check.verb,
                columns = columns,
                rows = page.rows,
                large = page.large,
                more = page.more,
                rowsRead = page.rows.size.toLong(),
                limit = page.limit,
                updated = updated,
                pending = write,
                warning = warning,
                timings = durations,
            )
        } catch (e: SQLException) {
            // A statement cut by a cancel reports as a cancel, not as a failure.
            throw if (control.cancelled) cancelled() else failed(e)
        } finally {
            // kept is set only after the entry is in open. Until then the statement and connection
            // are closed here, under NonCancellable so this still runs in a cancelled coroutine.
            if (!kept) {
                // Closed here unless an open result now holds them.
                withContext(NonCancellable + Dispatchers.IO) { closeQuietly(statement, connection) }
            }
        }
    }

    private fun bind(
        resolved: Resolved,
        statement: PreparedStatement,
        params: List<String>,
    ) {
        // Skipped where the driver cannot say how many parameters the statement takes.
        val expected = runCatching { statement.parameterMetaData.parameterCount }.getOrNull()
        // For example, a statement with two ? given three values is refused with 400.
        if (expected != null && expected != params.size) {
            throw DataSourceException(
                400,
                "DATABASE_REQUEST",
                "This statement takes $expected value${if (expected == 1) "" else "s"} for its ?, and " +
                    "${params.size} ${if (params.size == 1) "was" else "were"} given.",
            )
        }
        // JDBC parameters count from 1.
        params.forEachIndexed { i, value -> resolved.sql.bind(statement, i + 1, value) }
    }

    /** Opens a target connection, turning a connect failure into the error from [connections]. */
    private fun Resolved.connect(write: Boolean): Connection = try {
        sql.open(target, write, ConnectionManager.CONNECT_TIMEOUT_SECONDS)
    } catch (cause: Exception) {
        // Any Exception, not only SQLException, becomes the profile's connect error.
        throw connections.connectFailed(profile, cause)
    }

    /**
     * Best-effort cleanup: roll back and close the [connection], closing the [statement] first if it was set.
     * Returns the result of closing the connection.
     */
    private fun closeQuietly(statement: PreparedStatement?, connection: Connection): Result<Unit> {
        // Each step has its own runCatching, so one failure never skips the later steps.
        runCatching { statement?.close() }
        runCatching { connection.rollback() }
        return runCatching { connection.close() }
    }

    /** Runs blocking [block] off the caller thread and calls [cancel] if the coroutine is cancelled. */
    private suspend fun <T> CoroutineScope.runCancellable(cancel: () -> Unit, block: () -> T): T {
        // On the IO dispatcher, so await still sees cancellation while the JDBC call blocks.
        val work = async(Dispatchers.IO) { block() }
        try {
            return work.await()
        } catch (cancelled: CancellationException) {
            // Cancel errors are ignored so the cancellation itself still propagates.
            runCatching { cancel() }
            throw cancelled
        }
    }

    /** Runs [block], cancelling this statement if the coroutine is cancelled meanwhile. */
    private suspend fun <T> Statement.cancellable(block: () -> T): T =
        coroutineScope { runCancellable(cancel = this@cancellable::cancel, block = block) }

    /** Reads up to [size] rows, cutting the page short once its text passes [PAGE_CHARS]. */
    private fun readPage(
        results: ResultSet,
        columns: List<ResultColumn>,
        size: Int,
        onRow: Boolean,
    ): Page {
        // The starting capacity is capped so a 1000-row page does not reserve space it may not
        // use.
        val rows = ArrayList<List<String?>>(size.coerceAtMost(256))
        val large = ArrayList<LargeCell>()
        var onRow = onRow
        var chars = 0L
        while (rows.size < size) {
            // When onRow is true the cursor already sits on an unread row from the last page's
            // look-ahead, so next() is skipped. Calling it would lose that row.
            if (!onRow && !results.next()) return Page(rows, large, more = false, limit = null, onRow = false)
            onRow = false
            val row = ArrayList<String?>(columns.size)
            columns.forEachIndexed { c, column ->
                val cell = cells.read(results, c + 1, column.kind)
                // Indexed by the row being built, before it is added.
                cell.fullLength?.let { large.add(LargeCell(row = rows.size, column = c, length = it)) }
                chars += cell.text?.length ?: 0
                row.add(cell.text)
            }
            rows.add(row)
            // A page of long text is cut short; the cursor stays on the next row for the rest.
            if (chars >= PAGE_CHARS && rows.size < size) {
                val more = results.next()
                return Page(rows, large, more, if (more) "bytes" else null, onRow = more)
            }
        }
        // Looks one row ahead to learn whether more exist. That row is left unread under the
        // cursor, and onRow = true tells the next page to start from it without calling next()
        // again.
        val more = results.next()
        return Page(rows, large, more, null, onRow = more)
    }

    private fun columnsOf(meta: ResultSetMetaData): List<ResultColumn> =
        (1..meta.columnCount).map { i ->
            val type = runCatching { meta.getColumnTypeName(i) }.getOrNull().orEmpty()
            // The alias, if any.
            val label = meta.getColumnLabel(i) ?: meta.getColumnName(i)
            val kind = ValueKind.of(meta.getColumnType(i), type)
            // Not every driver reports it.
            val table = runCatching { meta.getTableName(i) }.getOrNull()?.takeIf { it.isNotBlank() }
            ResultColumn(label, type, kind, table)
        }

    /** Re-arms a result's idle timer: left unused for [idle], it is closed. */
    private fun expireLater(query: OpenQuery) {
        query.lastUsed = System.nanoTime()
        // Only one timer per result; the last use restarts the wait.
        query.expiry?.cancel()
        query.expiry =
            scope.launch {
                delay(idle)
                // Closes only if this exact entry is still held. A commit, rollback or drop that
                // won first already removed it. Expiry always rolls back.
                if (open.remove(query.id, query)) {
                    withContext(Dispatchers.IO) { query.close(commit = false) }
                }
            }
    }

    /** Caps what is held open, closing the idlest *read* when it is exceeded. Writes are never dropped here. */
    private fun trim() {
        val reads = open.values.filter { !it.write }
        // For example, with maxOpen 16 and 18 open, the two least recently used reads are dropped.
        // If writes make up the excess, open stays above maxOpen.
        val excess = open.size - maxOpen
        if (excess <= 0) return
        reads.sortedBy { it.lastUsed }.take(excess).forEach(::drop)
    }

    /** Forgets a result handle immediately; it is closed on the IO dispatcher. */
    private fun drop(query: OpenQuery) {
        // The remove checks identity, so each result is closed once even when expiry, trim and
        // release race.
        // Started atomically, so close() cancelling the scope right after cannot skip the close.
        if (open.remove(query.id, query)) scope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) { query.close(commit = false) }
    }

    private fun failed(e: SQLException): DataSourceException =
        when {
            // This state is reported the same way as a driver timeout.
            e is SQLTimeoutException || e.sqlState == "57014" ->
                DataSourceException(
                    422,
                    "DATABASE_LIMIT",
                    "The statement ran past its time limit and was stopped. Narrow it (a WHERE, a LIMIT), " +
                        "or raise the limit.",
                )
            e.sqlState == "25006" ->
                DataSourceException(
                    403,
                    "DATABASE_READ_ONLY",
                    "The database refused a write in this read-only transaction: ${e.firstLine()}",
                )
            else ->
                DataSourceException(
                    422,
                    "DATABASE_QUERY",
                    e.firstLine(),
                )
        }

    // The message's first line, or the exception's class name.
    private fun Throwable.firstLine(): String =
        message
            ?.lineSequence()
            ?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: this::class.simpleName
            ?: ""

    private fun cancelled(): DataSourceException =
        DataSourceException(
            409,
            "DATABASE_CANCELLED",
            "Cancelled: the database stopped the statement, and nothing changed.",
        )

    private fun closed(): DataSourceException =
        DataSourceException(
            404,
            "DATABASE_NOT_FOUND",
            "That result is closed (read to the end, or idle too long). Run the query again.",
        )

    /**
     * Nanoseconds are truncated to whole milliseconds: 1,999,999 ns gives 1.
     */
    private fun millis(from: Long, to: Long): Long = (to - from) / 1_000_000

    private fun millisSince(from: Long): Long = (System.nanoTime() - from) / 1_000_000

    companion object {
        /** A run's id: letters, digits and dashes. */
        private val ID = Regex("[A-Za-z0-9-]{8,64}")
        const val DEFAULT_PAGE = 200
        const val MAX_PAGE = 1000
        const val DEFAULT_TIMEOUT_SECONDS = 30
        const val MAX_TIMEOUT_SECONDS = 600
        const val MAX_OPEN = 16

        /** Statements run at once against one connection profile. */
        const val RUNNING_PER_CONNECTION = 4

        /** Characters of text after which a page is cut short. */
        const val PAGE_CHARS = 4_000_000L

        /** Characters read of a single cell. */
        const val CELL_CHARS = 200_000

        /** Warning for a read the parser could not parse. */
        private const val UNPARSED =
            "Read by its first word: the SQL parser does not know this dialect's form. The read-only " +
                "transaction still keeps it to reading."
    }

    private data class Page(
        val rows: List<List<String?>>,
        val large: List<LargeCell>,
        val more: Boolean,
        val limit: String?,
        val onRow: Boolean,
    )
}
