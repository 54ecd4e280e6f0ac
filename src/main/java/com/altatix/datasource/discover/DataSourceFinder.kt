/*
 * Finds database connection candidates for a folder from three places: running Docker containers,
 * config files found by walking the folder, and well-known ports that answer on loopback. find
 * drives the whole search. It collects containers, parses files, marks each file source as running
 * or not, then probes only the default ports that no loopback source already reports. Every
 * candidate passes through found, which derives a short hex id from engine, host, port, database
 * and user. That id removes duplicates across all three places, so the order find assembles
 * decides which copy survives. root is called afresh by both containers and files, so each search
 * sees its current value.
 */
package com.altatix.datasource.discover

import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.ConnectionUrl
import com.altatix.datasource.engine.Adapters
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Hosts
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Finds database connections for a folder: running containers, credential files under it, and default ports that
 * answer on this machine.
 */
class DataSourceFinder(
    private val root: () -> Path?,
    private val docker: DockerDatabases = DockerDatabases(),
    private val ports: LocalPorts = LocalPorts.LOOPBACK,
    private val adapters: Adapters = Adapters(),
) {
    /**
     * The result is ordered as: containers from this folder, file sources not known to be down,
     * other containers, probed ports, then file sources known to be down. distinctBy keeps the
     * first entry per id, so an earlier group wins over a later duplicate.
     */
    internal fun find(): List<Found> {
        val (here, there) = containers()
        // A file source whose port a container publishes counts as running.
        val published = (here + there).mapNotNull { it.source.port }.toSet()
        // running yields true, false or null; null (unknown) stays with the live group below,
        // because only false counts as dead.
        val inFiles = files().map { it.copy(source = it.source.copy(running = running(it.source, published))) }
        // Only default ports that no loopback source already covers are probed.
        val reported = (inFiles + here + there)
            .filter { Hosts.isLoopback(it.source.host) }
            .mapNotNull { it.source.port }
            .toSet()
        // For example, if a loopback file source already reports 5432, port 5432 is not probed;
        // ports.open is called for each remaining entry. Each probed entry has an empty user and
        // host localhost.
        val listening = DEFAULT_PORTS
            .filter { (port, _) -> port !in reported && ports.open(port) }
            .map { (port, engine) ->
                found(
                    ConnectionRequest(engine = engine.id, host = "localhost", port = port, user = ""),
                    "this machine", null, "something answers on localhost:$port",
                ).let { it.copy(source = it.source.copy(running = true)) }
            }
        // File sources known to be down come last.
        val (live, dead) = inFiles.partition { it.source.running != false }
        return (here + live + there + listening + dead).distinctBy { it.source.id }
    }

    /** `null` when there is nothing to check: no port, a SQLite file, or a host that is not this machine. */
    private fun running(source: FoundSource, published: Set<Int>): Boolean? {
        val port = source.port ?: return null
        // A port published by a container counts as running without a probe. Otherwise the port is
        // probed, and non-loopback hosts give null because they cannot be checked from here.
        return if (source.engine != DatabaseEngine.SQLITE && Hosts.isLoopback(source.host)) published.contains(port) || ports.open(port)
        else null
    }

    /**
     * Running database containers, split into those started from this folder and the rest.
     */
    private fun containers(): Pair<List<Found>, List<Found>> {
        // root() may be null; it is passed through to docker.running unchanged.
        val (here, there) = docker.running(root()).partition { it.inFolder }
        return here.map(::container) to there.map(::container)
    }

    /**
     * Builds the request from the image kind, container env and published port; every container
     * source is marked running.
     */
    private fun container(c: DockerDatabases.Container): Found = found(
        DatabaseImages.request(c.kind, c.env, c.port),
        "docker: ${c.name}", null,
        "the running container ${c.name} (${c.image}) on port ${c.port}" +
            if (c.inFolder) ", started from this folder" else "",
    ).let { it.copy(source = it.source.copy(running = true)) }

    private fun files(): List<Found> {
        // With no root there is nothing to walk.
        val base = root() ?: return emptyList()
        // At most MAX_FILES regular files, DEPTH levels down, outside the SKIP directories.
        val paths: List<Path> = Files.walk(base, DEPTH).use { stream ->
            stream.filter { p -> base.relativize(p).none { it.name in SKIP } && Files.isRegularFile(p) }.limit(MAX_FILES).toList()
        }
        val ranked = paths.flatMap { file ->
            val rel = base.relativize(file).toString().replace('\\', '/')
            // Lowercased, so `.ENV` or `Docker-Compose.yml` match too.
            val name = file.name.lowercase()
            // A file that cannot be read or parsed yields nothing.
            runCatching {
                // The first matching branch wins: `.env.local` goes to env, and
                // `application-dev.yml` goes to spring.
                when {
                    name == ".env" || name.startsWith(".env.") -> env(file, rel)
                    COMPOSE.matches(name) -> compose(file, rel)
                    name.startsWith("application") && (name.endsWith(".properties") || name.endsWith(".yml") || name.endsWith(".yaml")) -> spring(file, rel)
                    ConnectionUrl.SQLITE_FILE.containsMatchIn(name) -> sqlite(file, rel)
                    else -> emptyList()
                }
            }.getOrElse { emptyList() }
        }
        // Templates (.example / .sample) sort behind real files, so distinctBy keeps the real one.
        return ranked.sortedBy { if (it.source.file.contains("example") || it.source.file.contains("sample")) 1 else 0 }
            .distinctBy { it.source.id }
    }

    /**
     * Example: `export DB_PASSWORD="s3cret" # dev` becomes key DB_PASSWORD and value s3cret,
     * because the inline comment is cut before the quotes are trimmed.
     */
    private fun env(file: Path, rel: String): List<Found> {
        // Each value keeps its 1-based line number; a later line overrides an earlier one.
        val vars = LinkedHashMap<String, Pair<String, Int>>()
        Files.readAllLines(file).forEachIndexed { i, raw ->
            val line = raw.trim().removePrefix("export ").trim()
            if (!line.startsWith("#") && '=' in line) {
                val key = line.substringBefore('=').trim()
                val value = line.substringAfter('=').trim().substringBefore(" #").trim().trim('"', '\'')
                if (key.isNotEmpty()) vars[key] = value to (i + 1)
            }
        }
        // Any key containing URL or DSN, in any case, whose value ConnectionUrl.parse accepts;
        // values it rejects are dropped silently.
        val urls = vars.filter { (k, _) ->
            k.uppercase().contains("URL") || k.uppercase().contains("DSN")
        }.mapNotNull { (k, v) -> ConnectionUrl.parse(v.first)?.let { found(it, rel, v.second, "$k in $rel") } }

        // Each group yields at most one source, and only when a database or user variable is
        // present.
        val grouped = GROUPS.mapNotNull { group ->
            val host = group.host.firstNotNullOfOrNull(vars::get)
            val db = group.database.firstNotNullOfOrNull(vars::get)
            val user = group.user.firstNotNullOfOrNull(vars::get)
            if (db == null && user == null) null
            else {
                // The engine comes from the group itself or from DB_CONNECTION. A missing or
                // unrecognised DB_CONNECTION drops the group, through the non-local returns.
                val engine = group.engine ?: vars["DB_CONNECTION"]?.first?.lowercase()?.let {
                    when (it) {
                        "pgsql", "postgres", "postgresql" -> DatabaseEngine.POSTGRESQL
                        "mysql" -> DatabaseEngine.MYSQL
                        "mariadb" -> DatabaseEngine.MARIADB
                        "sqlsrv", "sqlserver", "mssql" -> DatabaseEngine.SQLSERVER
                        else -> return@mapNotNull null
                    }
                } ?: return@mapNotNull null
                // Host defaults to localhost. The port is null when missing or not an integer, and
                // found fills in the engine default later. The user falls back to the group's
                // defaultUser, and an empty password becomes null.
                val request = ConnectionRequest(
                    engine = engine.id,
                    host = host?.first ?: "localhost",
                    port = group.port.firstNotNullOfOrNull(vars::get)?.first?.toIntOrNull(),
                    database = db?.first.orEmpty(),
                    user = user?.first ?: group.defaultUser.orEmpty(),
                    password = group.password.firstNotNullOfOrNull(vars::get)?.first?.takeIf { it.isNotEmpty() },
                )
                // The check above guarantees db or user is set, so the !! holds; the database line is
                // preferred.
                found(request, rel, (db ?: user)!!.second, "${group.label} in $rel")
            }
        }
        // URL-based sources come first, ahead of grouped ones with the same id in the later
        // distinctBy.
        return urls + grouped
    }

    private fun compose(file: Path, rel: String): List<Found> {
        // A compose file with no `services` key yields nothing.
        val services = YAML.readTree(file.toFile()).get("services") ?: return emptyList()
        // Compose reads .env next to it: that's what `${PORT:-5432}` and `${DB_PASSWORD}` defer to.
        val dotenv = file.resolveSibling(".env").takeIf(Files::isRegularFile)?.let(::envVars).orEmpty()
        // Raw lines, used only to find each service's 1-based line; the line is null when no
        // trimmed line starts with `service:`.
        val text = Files.readAllLines(file)

        return services.properties().mapNotNull { (service, spec) ->
            val image = spec.get("image")?.asString().orEmpty()
            // Services whose image DatabaseImages does not recognise are skipped.
            val kind = DatabaseImages.of(image) ?: return@mapNotNull null
            // Environment values are expanded against the sibling .env before credentials are read
            // from them.
            val env = environment(spec.get("environment")).mapValues { (_, v) -> interpolate(v, dotenv) }
            // Not the port inside the image: the one published on this machine.
            val port = published(spec.get("ports"), kind.port, dotenv) ?: return@mapNotNull null
            // Credentials come from the service's own environment.
            val request = DatabaseImages.request(kind, env, port)
            val line = text.indexOfFirst { it.trim().startsWith("$service:") }.takeIf { it >= 0 }?.plus(1)
            found(request, rel, line, "the $service service in $rel, on port $port")
        }
    }

    /**
     * Both formats are flattened into `spring.datasource.*` keys, so the rest of the method
     * handles them alike.
     */
    private fun spring(file: Path, rel: String): List<Found> {
        val settings: Map<String, String> = if (file.name.endsWith(".properties")) {
            Files.readAllLines(file)
                .filter { it.contains('=') && !it.trimStart().startsWith("#") }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        } else {
            // path() returns missing nodes rather than null, so a YAML file without
            // spring.datasource reaches the url check with an empty map.
            val ds = YAML.readTree(file.toFile()).path("spring").path("datasource")
            buildMap {
                ds.get("url")?.asString()?.let { put("spring.datasource.url", it) }
                ds.get("username")?.asString()?.let { put("spring.datasource.username", it) }
                ds.get("password")?.asString()?.let { put("spring.datasource.password", it) }
            }
        }
        val raw = settings["spring.datasource.url"] ?: return emptyList()
        val parsed = ConnectionUrl.parse(springDefault(raw)) ?: return emptyList()
        // The 1-based line that most likely holds the datasource url.
        val lines = Files.readAllLines(file)
        // && binds tighter than ||: a line qualifies if it mentions both url and datasource, or if
        // it starts with `url:`.
        val at = lines.indexOfFirst { it.contains("url") && it.contains("datasource") || it.trim().startsWith("url:") }.takeIf { it >= 0 }?.plus(1)
        // An explicit username or password setting overrides whatever the url itself carries.
        val user = settings["spring.datasource.username"]?.let(::springDefault) ?: parsed.user
        val password = settings["spring.datasource.password"]?.let(::springDefault) ?: parsed.password
        return listOf(found(parsed.copy(user = user, password = password), rel, at, "spring.datasource in $rel"))
    }

    private fun sqlite(file: Path, rel: String): List<Found> {
        // Only files that start with the SQLite header count.
        val header = Files.newInputStream(file).use { it.readNBytes(SQLITE_HEADER.size) }
        if (!header.contentEquals(SQLITE_HEADER)) return emptyList()
        // The database is the relative path; found gives SQLite an empty host and no port.
        return listOf(found(ConnectionRequest(engine = DatabaseEngine.SQLITE.id, database = rel), rel, null, "a SQLite file"))
    }

    private fun found(request: ConnectionRequest, file: String, line: Int?, why: String): Found {
        // The !! requires request.engine to be an id that DatabaseEngine.of knows.
        val engine = DatabaseEngine.of(request.engine)!!
        val host = if (engine == DatabaseEngine.SQLITE) "" else request.host.ifBlank { "localhost" }
        // The password is not part of the key, so copies that differ only in password share an id.
        // The port is the request's own, so an explicit default port and an omitted one give
        // different ids.
        val key = "${engine.id}|$host|${request.port ?: ""}|${request.database}|${request.user}"
        val source = FoundSource(
            // The first 6 bytes of a SHA-256 over engine, address and login, in hex.
            id = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).take(6).joinToString("") { "%02x".format(it) },
            engine = engine,
            name = adapters.of(engine).defaultName(request),
            host = host,
            // The engine's default port when the request names none.
            port = if (engine == DatabaseEngine.SQLITE) null
            else request.port ?: adapters.of(engine).info.defaultPort,
            database = request.database,
            user = request.user,
            passwordFound = request.password?.isNotEmpty() == true,
            file = file,
            line = line,
            why = why,
        )
        // The password travels beside the source rather than inside it; an empty one becomes null.
        return Found(source, request.password?.takeIf { it.isNotEmpty() })
    }

    /**
     * A simpler .env reader for compose interpolation: inline comments are kept in values, and
     * toMap lets a later duplicate key win.
     */
    private fun envVars(file: Path): Map<String, String> =
        Files.readAllLines(file).mapNotNull { raw ->
            val line = raw.trim().removePrefix("export ").trim()
            if (line.startsWith("#") || '=' !in line) null
            else line.substringBefore('=').trim() to line.substringAfter('=').trim().trim('"', '\'')
        }.toMap()

    /** Both compose syntaxes: `KEY: value` and `- KEY=value`. */
    private fun environment(node: JsonNode?): Map<String, String> {
        // A missing or JSON-null `environment` gives no variables.
        if (node == null || node.isNull) return emptyMap()
        // List form splits at the first '=', so `P=a=b` gives key P and value `a=b`; items without
        // '=' are dropped. In map form, null values become "".
        return if (node.isArray) node.mapNotNull { item ->
            item.asString().takeIf { '=' in it }?.let { it.substringBefore('=') to it.substringAfter('=') }
        }.toMap()
        else node.properties().associate { (k, v) -> k to (if (v.isNull) "" else v.asString()) }
    }

    /** Replaces `${NAME}`, `${NAME:-default}` and `$NAME` with values from [vars]. */
    private fun interpolate(value: String, vars: Map<String, String>): String =
        VARIABLE.replace(value) { m -> m.groupValues[1].ifEmpty { m.groupValues[3] }.let { vars[it] ?: m.groupValues[2] } }

    /** The host port that reaches `inside`: `"127.0.0.1:5433:5432"` -> 5433. */
    private fun published(ports: JsonNode?, inside: Int, vars: Map<String, String>): Int? {
        // A service with no `ports` list has no published port, and compose then skips it.
        if (ports == null || !ports.isArray) return null
        return ports.firstNotNullOfOrNull { p ->
            if (p.isObject) {
                // Long syntax: published counts only when target equals the image's inner port.
                val pub = p.get("published")?.asString()?.let { interpolate(it, vars) }?.toIntOrNull()
                if (pub != null && p.get("target")?.asString()?.toIntOrNull() == inside) pub else null
            } else {
                val parts = interpolate(p.asString(), vars).substringBefore('/').split(':')
                if (parts.size >= 2 && parts.last().toIntOrNull() == inside) parts[parts.size - 2].toIntOrNull() else null
            }
        }
    }

    /** `${DB_PORT:5432}` -> `5432`; anything else is returned trimmed. */
    private fun springDefault(value: String): String =
        SPRING_VARIABLE.matchEntire(value.trim())?.groupValues?.get(2) ?: value.trim()

    private companion object {
        // The cap counts only regular files outside SKIP, after filtering.
        const val MAX_FILES = 20000L

        // Passed to Files.walk, where the root itself is depth 0.
        const val DEPTH = 7

        /** Directories the walk never enters. */
        val SKIP = setOf(
            ".git", "node_modules", "build", "dist", "target", ".gradle", ".idea", "vendor",
            ".venv", "venv", "__pycache__", ".next", "out", ".local", "Pods",
        )

        /** `compose.yaml`, `compose.local.yml`, `docker-compose.yml`, plus the `.override`/`.deploy` variants. */
        val COMPOSE = Regex("(docker-)?compose(\\.[\\w-]+)?\\.ya?ml")

        // Group 1 is a braced name, group 2 a default after `-` or `:-`, and group 3 a bare
        // `$NAME`.
        val VARIABLE = Regex("\\$\\{(\\w+)(?::?-([^}]*))?}|\\$(\\w+)")
        // `${NAME:default}`, Spring's placeholder with a default.
        val SPRING_VARIABLE = Regex("\\$\\{(\\w+):(.*)}")
        // Only these ports are probed, on localhost, and in this order in find's output.
        val DEFAULT_PORTS = listOf(
            5432 to DatabaseEngine.POSTGRESQL,
            3306 to DatabaseEngine.MYSQL,
            1433 to DatabaseEngine.SQLSERVER,
            26257 to DatabaseEngine.COCKROACHDB,
            6379 to DatabaseEngine.REDIS,
        )

        // The first 16 bytes of every SQLite database file.
        val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray()

        // One mapper, shared by the compose and Spring YAML readers.
        val YAML = YAMLMapper.builder().build()

        // Groups are evaluated independently, so a .env with both POSTGRES_* and DB_* variables
        // can yield two sources unless their ids coincide.
        val GROUPS = listOf(
            Group(
                "POSTGRES_* variables", DatabaseEngine.POSTGRESQL,
                host = listOf("POSTGRES_HOST", "PGHOST"),
                port = listOf("POSTGRES_PORT", "PGPORT"),
                database = listOf("POSTGRES_DB", "PGDATABASE"),
                user = listOf("POSTGRES_USER", "PGUSER"),
                password = listOf("POSTGRES_PASSWORD", "PGPASSWORD"),
                defaultUser = "postgres",
            ),
            Group(
                "MYSQL_* variables", DatabaseEngine.MYSQL,
                host = listOf("MYSQL_HOST"),
                port = listOf("MYSQL_PORT"),
                database = listOf("MYSQL_DATABASE"),
                user = listOf("MYSQL_USER"),
                password = listOf("MYSQL_PASSWORD", "MYSQL_ROOT_PASSWORD"),
                defaultUser = "root",
            ),
            // The engine for these comes from DB_CONNECTION.
            Group(
                "DB_* variables", null,
                host = listOf("DB_HOST"),
                port = listOf("DB_PORT"),
                database = listOf("DB_DATABASE", "DB_NAME"),
                user = listOf("DB_USERNAME", "DB_USER"),
                password = listOf("DB_PASSWORD"),
            ),
        )
    }

    /**
     * Each list holds variable names tried in order, and the first one present in the file
     * supplies the value.
     */
    private data class Group(
        val label: String,
        /** Null when the variables do not say which engine they belong to (`DB_HOST` is everyone's). */
        val engine: DatabaseEngine?,
        val host: List<String>,
        val port: List<String>,
        val database: List<String>,
        val user: List<String>,
        val password: List<String>,
        val defaultUser: String? = null,
    )
}
