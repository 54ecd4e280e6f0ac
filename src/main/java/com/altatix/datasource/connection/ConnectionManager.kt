package com.altatix.datasource.connection

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.browse.ObjectTree
import com.altatix.datasource.browse.SchemaObjects
import com.altatix.datasource.browse.TableDetail
import com.altatix.datasource.discover.DataSourceFinder
import com.altatix.datasource.discover.FoundSource
import com.altatix.datasource.engine.Adapters
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineInfo
import com.altatix.datasource.engine.FormRules
import com.altatix.datasource.engine.Tls
import com.altatix.datasource.engine.sql
import com.altatix.datasource.redis.RedisClients
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import java.sql.Connection
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Owns the saved connections and the engine each one resolves to. The SQL work is
 * blocking JDBC: each operation runs on [Dispatchers.IO] and stays cancellable.
 *
 * A missing connection is a 404, and a database that refuses the connection is a 502.
 */
class ConnectionManager(
    private val store: ConnectionStore,
    val adapters: Adapters = Adapters(),
    private val root: () -> Path? = { null },
    private val finder: DataSourceFinder = DataSourceFinder(root),
    private val notifier: Notifier = Notifier.NONE,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Passwords typed this session, per connection id. They are not saved, so they
     * are gone after a restart, and [list] never hands them back.
     */
    private val passwords = ConcurrentHashMap<String, String>()

    /**
     * Listeners told the id of a connection whose open wiring must be dropped:
     * on update, delete and disconnect.
     */
    private val releases = CopyOnWriteArrayList<(String) -> Unit>()

    /** Registers a listener called with the id of a released connection. */
    fun onRelease(listener: (String) -> Unit) {
        releases += listener
    }

    /** The engines this server can save a connection for. */
    fun engines(): List<EngineInfo> = adapters.all.map { it.info }

    /**
     * The database servers found on this machine, each marked with the saved
     * connection that matches it, if any.
     */
    suspend fun found(): List<FoundSource> {
        val saved = runInterruptible(Dispatchers.IO) { store.all() }
        val found = runInterruptible(Dispatchers.IO) { finder.find() }
        return found.map { (source) ->
            val id =
                saved.firstOrNull {
                    it.engine == source.engine &&
                        it.host.equals(source.host, ignoreCase = true) &&
                        it.port == source.port &&
                        it.database == source.database &&
                        it.user == source.user
                }?.id
            source.copy(saved = id)
        }
    }

    /** Reads as much as a copied database link says, leaving blanks where it says nothing. */
    fun parse(url: String): ConnectionRequest? = ConnectionUrl.parse(url)

    suspend fun list(): List<ConnectionView> =
        runInterruptible(Dispatchers.IO) { store.all() }
            .map { ConnectionView.of(it, passwordKept = passwords.containsKey(it.id)) }

    suspend fun create(request: ConnectionRequest): ConnectionView {
        val now = clock()
        val profile = profile(UUID.randomUUID().toString(), request, now, now)
        runInterruptible(Dispatchers.IO) { store.insert(profile) }
        // An empty password field falls back to the found one, as in check.
        keepPassword(profile.id, request.password?.takeIf { it.isNotEmpty() } ?: foundPassword(request.found))
        return ConnectionView.of(profile, passwordKept = passwords.containsKey(profile.id))
    }

    suspend fun update(
        id: String,
        request: ConnectionRequest,
    ): ConnectionView {
        val current = saved(id)
        val profile = profile(id, request, current.createdAt, clock())
        runInterruptible(Dispatchers.IO) { store.update(profile) }
        keepPassword(id, request.password ?: foundPassword(request.found))
        release(id)
        return ConnectionView.of(profile, passwordKept = passwords.containsKey(id))
    }

    suspend fun delete(id: String) {
        if (!runInterruptible(Dispatchers.IO) { store.delete(id) }) throw notFound()
        passwords -= id
        release(id)
    }

    /** Forgets the open password. The saved profile is untouched. */
    fun disconnect(id: String) {
        passwords -= id
        release(id)
    }

    /**
     * Opens a connection, reads what the server says about itself, and reports how far it got.
     *
     * Takes the fields as typed, so it works before anything is saved. A discovered
     * server's password is recovered from the finder, and a saved connection falls
     * back to this session's password.
     */
    suspend fun check(request: ConnectionCheckRequest): ConnectionCheck {
        val profile =
            try {
                profile(request.id ?: "check", request.connection, 0L, 0L)
            } catch (e: DataSourceException) {
                return ConnectionCheck(ok = false, message = e.message, stage = "form")
            }
        val password =
            request.connection.password?.takeIf { it.isNotEmpty() }
                ?: foundPassword(request.connection.found)
                ?: request.id?.let { passwords[it] }
        val target = ConnectionTarget(profile, password, file(profile))
        val adapter = adapters.of(profile.engine)
        val work = notifier.begin(Work("database-connect", "Connection test"))
        return try {
            val started = System.nanoTime()
            val result =
                try {
                    if (profile.engine == DatabaseEngine.REDIS) runInterruptible(Dispatchers.IO) {
                        RedisClients.open(target, CONNECT_TIMEOUT_SECONDS).use { r ->
                            val info = r.info("server")
                            val version =
                                Regex("""(?m)^(redis_version|valkey_version):(.+)$""")
                                    // A fork lists the version it is compatible with first; its own wins.
                                    .findAll(info)
                                    .maxByOrNull { it.groupValues[1] == "valkey_version" }
                                    ?.groupValues
                                    ?.get(2)
                                    ?.trim()
                                    .orEmpty()
                            val server = "${if ("valkey" in info) "Valkey" else "Redis"} $version".trim()
                            ConnectionCheck(
                                ok = true,
                                message = "Connected to $server.",
                                server = server,
                                encrypted = profile.tls != Tls.DISABLE,
                                user = profile.user.ifBlank { "default" },
                                capabilities = adapter.info.capabilities.filter { it != "write" || profile.writes },
                                millis = millisSince(started),
                            )
                        }
                    } else {
                        val sql = adapter.sql()
                        runInterruptible(Dispatchers.IO) {
                            sql.open(target, false, CONNECT_TIMEOUT_SECONDS).use { c ->
                                val server = sql.server(c)
                                ConnectionCheck(
                                    ok = true,
                                    message = "Connected to $server.",
                                    server = server,
                                    encrypted = sql.encrypted(c),
                                    user = runCatching { c.metaData.userName }.getOrNull(),
                                    capabilities = adapter.info.capabilities.filter { it != "write" || profile.writes },
                                    millis = millisSince(started),
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val (stage, message) = ConnectFailure.of(profile.engine, e)
                    ConnectionCheck(ok = false, message = message, stage = stage, millis = millisSince(started))
                }
            work.done("")
            result
        } catch (e: CancellationException) {
            work.cancelled()
            throw e
        } catch (e: InterruptedException) {
            work.cancelled()
            throw e
        } catch (e: Throwable) {
            work.failed(FailureReason.of(e))
            throw e
        }
    }

    private fun millisSince(started: Long): Long = (System.nanoTime() - started) / 1_000_000

    /** The schemas and tables this connection can see, its default schema first. */
    suspend fun objects(id: String): ObjectTree {
        val resolved = resolve(id)
        return withConnection(resolved) { connection ->
            val adapter = resolved.sql
            val current = adapter.currentSchema(connection)
            val schemas =
                adapter.schemas(connection).map { schema ->
                    SchemaObjects(schema, current = schema == current, tables = adapter.tables(connection, schema))
                }
            ObjectTree(
                connection = id,
                engine = resolved.profile.engine,
                server = adapter.server(connection),
                // The schema the connection defaults to keeps opening first.
                schemas = schemas.sortedByDescending { it.current },
            )
        }
    }

    /**
     * One table, opened: its columns, a preview query, its indexes, the references
     * both ways and an estimated row count.
     */
    suspend fun table(
        id: String,
        schema: String,
        name: String,
    ): TableDetail {
        val resolved = resolve(id)
        return withConnection(resolved) { connection ->
            val adapter = resolved.sql
            val columns = adapter.columns(connection, schema, name)
            if (columns.isEmpty()) {
                throw DataSourceException(
                    404,
                    "DATABASE_NOT_FOUND",
                    "There is no table $schema.$name here, or this account cannot see its columns.",
                )
            }
            val (out, inbound) =
                runCatching { adapter.references(connection, schema, name) }
                    .getOrElse { emptyList<Nothing>() to emptyList<Nothing>() }
            TableDetail(
                schema = schema,
                name = name,
                columns = columns,
                preview = adapter.preview(schema, name),
                // Indexes the account cannot read leave the list empty.
                indexes = runCatching { adapter.indexes(connection, schema, name) }.getOrElse { emptyList() },
                rows = adapter.estimatedRows(connection, schema, name),
                references = out,
                referencedBy = inbound,
            )
        }
    }

    /** Resolves a saved connection to what opens it. */
    suspend fun resolve(id: String): Resolved {
        val profile = saved(id)
        return Resolved(profile, ConnectionTarget(profile, passwords[id], file(profile)), adapters.of(profile.engine))
    }

    /** Runs [block] on a fresh connection, closed again and rolled back whatever happens. */
    suspend fun <T> withConnection(
        resolved: Resolved,
        block: (Connection) -> T,
    ): T =
        runInterruptible(Dispatchers.IO) {
            // Read before the try, so an engine that runs no SQL is refused as such, not as a failed connection.
            val sql = resolved.sql
            val connection =
                try {
                    sql.open(resolved.target, writable = false, timeoutSeconds = CONNECT_TIMEOUT_SECONDS)
                } catch (e: Exception) {
                    throw connectFailed(resolved.profile, e)
                }
            connection.use { c ->
                try {
                    block(c).also { runCatching { c.rollback() } }
                } catch (e: Throwable) {
                    runCatching { c.rollback() }
                    throw e
                }
            }
        }

    fun connectFailed(
        profile: ConnectionProfile,
        error: Throwable,
    ): DataSourceException {
        val (stage, message) = ConnectFailure.of(profile.engine, error)
        val hint =
            if (stage == "login" && !passwords.containsKey(profile.id)) {
                " This session has no password for it: enter it in the connection's settings."
            } else {
                ""
            }
        return DataSourceException(
            502,
            "DATABASE_CONNECT",
            "Could not connect to ${profile.name} ($stage): $message$hint",
        )
    }

    private suspend fun saved(id: String): ConnectionProfile =
        runInterruptible(Dispatchers.IO) { store.get(id) } ?: throw notFound()

    private fun notFound(): DataSourceException = DataSourceException(404, "DATABASE_NOT_FOUND", "That connection is not saved here any more.")

    /** `null` leaves the open password alone; a value replaces it; `""` forgets it. */
    private fun keepPassword(
        id: String,
        password: String?,
    ) {
        when {
            password == null -> Unit
            password.isEmpty() -> passwords -= id
            else -> passwords[id] = password
        }
    }

    /** Recovers the password a discovery offer was found with, by the id it was offered under. */
    private suspend fun foundPassword(id: String?): String? {
        id ?: return null
        val found = runInterruptible(Dispatchers.IO) { finder.find() }
        return found.firstOrNull { it.source.id == id }?.password
    }

    private fun release(id: String) = releases.forEach { runCatching { it(id) } }

    /** Resolves a SQLite path the way the person would read it: `~`, then relative to the project. */
    private fun file(profile: ConnectionProfile): Path? {
        if (profile.engine != DatabaseEngine.SQLITE) return null
        val raw = profile.database.trim()
        val path = Path.of(raw.replaceFirst(Regex("^~(?=/|$)"), Regex.escapeReplacement(System.getProperty("user.home"))))
        if (path.isAbsolute) return path.normalize()
        return root()?.resolve(path)?.normalize() ?: path.toAbsolutePath().normalize()
    }

    /** Parses and validates a request into a profile, refusing what this server will not run. */
    private fun profile(
        id: String,
        request: ConnectionRequest,
        createdAt: Long,
        now: Long,
    ): ConnectionProfile {
        val engine =
            DatabaseEngine.of(request.engine.trim())
                ?: FormRules.refuse(
                    "Choose an engine: ${DatabaseEngine.entries.joinToString { it.id }}.",
                )
        val adapter = adapters.of(engine)
        val name = request.name.trim().ifEmpty { adapter.defaultName(request) }
        if (name.length > 120) FormRules.refuse("A connection's name is 120 characters at most.")
        return adapter.profile(id, name, request, createdAt, now)
    }

    companion object {
        /** Seconds a connection attempt may take. */
        const val CONNECT_TIMEOUT_SECONDS = 10

        fun create(
            dataDir: Path,
            root: () -> Path?,
            notifier: Notifier,
        ): ConnectionManager =
            ConnectionManager(
                store = ConnectionStore(SqliteDatabase.open(dataDir.resolve("datasource.db"), DataSourceSchema.schema)),
                root = root,
                notifier = notifier,
            )
    }
}
