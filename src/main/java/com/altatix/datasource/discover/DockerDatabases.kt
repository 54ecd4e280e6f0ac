/*
 * Finds database containers running on a local Docker daemon by calling the docker CLI. running
 * refuses remote daemons, first through DOCKER_HOST and then the current context's endpoint. It
 * then lists full container ids, inspects them all in one call, and keeps each entry whose image
 * DatabaseImages recognises and which publishes a usable host port. The command function can be
 * swapped. Any failed call or unparsable output gives an empty list rather than an error.
 */
package com.altatix.datasource.discover

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Discovers running database containers through the Docker CLI, recognising
 * them by image through [DatabaseImages] and reading the container's own
 * environment.
 */
class DockerDatabases(
    private val command: (List<String>) -> String? = Companion::run,
) {

    /**
     * The env map holds the container's Config.Env entries. inFolder is true when its compose
     * working directory lies under the requested root.
     */
    data class Container(
        val name: String,
        val image: String,
        val kind: DatabaseImages.Image,
        val port: Int,
        val env: Map<String, String>,
        val inFolder: Boolean,
    ) {
        val engine: DatabaseEngine get() = kind.engine
    }

    /**
     * Every running container that is a database, with its published host port;
     * containers whose compose working directory lies under [root] sorted first,
     * then by name.
     */
    fun running(root: Path?): List<Container> {
        val target = System.getenv("DOCKER_HOST")
        // A non-local DOCKER_HOST or context endpoint ends discovery. A blank value or a failed
        // lookup lets it continue.
        if (!target.isNullOrBlank() && !local(target)) return emptyList()
        val endpoint = command(listOf("context", "inspect", "--format", "{{.Endpoints.docker.Host}}"))?.trim()
        if (!endpoint.isNullOrEmpty() && !local(endpoint)) return emptyList()
        // The ID filter drops blank lines and any non-hex output, so only real ids reach inspect.
        val ids = command(listOf("ps", "--quiet", "--no-trunc"))
            ?.lines()?.map(String::trim)?.filter(ID::matches) ?: return emptyList()
        if (ids.isEmpty()) return emptyList()
        val listing = command(listOf("inspect") + ids) ?: return emptyList()
        // The root is resolved to its real path so symlinked folders compare equal to the resolved
        // working_dir. If it cannot be resolved, no container is inFolder.
        val root = root?.let { runCatching { it.toRealPath() }.getOrNull() }
        return runCatching { JSON.readTree(listing) }.getOrNull()?.mapNotNull { node ->
            if (!node.path("State").path("Running").asBoolean(false)) return@mapNotNull null
            val image = node.path("Config").path("Image").asString("").lowercase()
            val kind = DatabaseImages.of(image) ?: return@mapNotNull null
            val port = published(node.path("NetworkSettings").path("Ports"), image, kind)
                ?: return@mapNotNull null
            val env = node.path("Config").path("Env")
                .mapNotNull { variable ->
                    val pair = variable.asString("")
                    // Entries are split at the first '=', so "A=b=c" gives A to "b=c". Entries
                    // without '=' are dropped, and toMap keeps the last of duplicate keys.
                    if ('=' in pair) pair.substringBefore('=') to pair.substringAfter('=') else null
                }.toMap()
            val labels = node.path("Config").path("Labels")
            val workingDir = labels.path("com.docker.compose.project.working_dir").asString("")
            val inFolder = root != null && workingDir.isNotBlank() &&
                runCatching { Path.of(workingDir).toRealPath().startsWith(root) }.getOrDefault(false)
            Container(
                name = node.path("Name").asString("").removePrefix("/"),
                image = image, kind = kind, port = port, env = env, inFolder = inFolder,
            )
        }?.sortedWith(compareByDescending<Container> { it.inFolder }.thenBy { it.name }) ?: emptyList()
    }

    private fun published(ports: JsonNode, image: String, kind: DatabaseImages.Image): Int? {
        // For a kind whose port is 5432, this reads the "5432/tcp" entry and takes the first
        // binding with a numeric HostPort.
        ports.path("${kind.port}/tcp").publishedHost()?.let { return it }
        // Server images fall back to the lowest-numbered published TCP port.
        if (!DatabaseImages.isServer(image, kind)) return null
        // Keys are sorted numerically, so "8080/tcp" precedes "33060/tcp". Keys with a non-numeric
        // port sort last.
        return ports.properties().asSequence()
            .filter { it.key.endsWith("/tcp") }
            .sortedBy { it.key.substringBefore('/').toIntOrNull() ?: Int.MAX_VALUE }
            .firstNotNullOfOrNull { (_, bindings) -> bindings.publishedHost() }
    }

    /**
     * Whether a docker endpoint is on this machine: a unix socket, a named pipe
     * or a loopback host.
     */
    private fun local(target: String): Boolean {
        if (target.startsWith("unix://") || target.startsWith("npipe://")) return true
        // Targets that cannot be parsed, or have no host, count as remote.
        val host = runCatching { URI(target).host }.getOrNull() ?: return false
        // Any 127.x.x.x address matches, as well as localhost and the bracketed IPv6 loopback.
        return host == "localhost" || host == "[::1]" || host.matches(Regex("127(\\.\\d{1,3}){3}"))
    }

    /**
     * An unpublished port has a null or missing bindings node, which has no elements, so the
     * result is null.
     */
    private fun JsonNode.publishedHost(): Int? =
        firstNotNullOfOrNull { binding -> binding.path("HostPort").asString("").toIntOrNull() }

    private companion object {
        val ID = Regex("[a-f0-9]{12,64}")
        val JSON = JsonMapper.builder().build()

        val PROCESSES: Processes = LocalProcesses(1 shl 22)

        /** Candidate docker binaries, tried in order. */
        val DOCKERS = listOf(
            "docker",
            "/usr/local/bin/docker",
            "/opt/homebrew/bin/docker",
            System.getProperty("user.home") + "/.docker/bin/docker",
            "/Applications/Docker.app/Contents/Resources/bin/docker",
            "/usr/bin/docker",
        )

        /**
         * Runs docker with [words] and returns its output, moving on to the next
         * installed binary when one cannot be started.
         */
        fun run(words: List<String>): String? {
            // The bare "docker" name is taken without a check and left to the process launcher to
            // resolve. Absolute paths count only if they are executable.
            val first = DOCKERS.firstOrNull { it == "docker" || Files.isExecutable(Path.of(it)) }
                ?: return null
            val candidates = listOf(first) + DOCKERS.filter {
                it != first && Files.isExecutable(Path.of(it))
            }
            for (binary in candidates) {
                val answer = try {
                    PROCESSES.call(ProcessSpec(listOf(binary) + words), 4.seconds)
                } catch (_: ProcessFailure.NotStarted) {
                    continue
                } catch (_: ProcessFailure.TimedOut) {
                    return null
                }
                // Output with dropped bytes counts as no output.
                return answer.output.takeIf { answer.dropped == 0L && (answer.ok || it.isNotEmpty()) }
            }
            return null
        }
    }
}
