package com.altatix.process

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Starts the app's child processes. */
interface Processes {
    /** Bytes of output kept per call; what comes after is counted, not kept. */
    val maxOutputBytes: Int

    /** Starts [spec], or throws [ProcessFailure.NotStarted]. */
    fun start(spec: ProcessSpec): Process
}

/** Processes on this machine. */
class LocalProcesses(override val maxOutputBytes: Int) : Processes {
    override fun start(spec: ProcessSpec): Process =
        try {
            ProcessBuilder(spec.command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            throw ProcessFailure.NotStarted(spec.command.firstOrNull().orEmpty(), e)
        }
}

/** A command line to run. */
data class ProcessSpec(val command: List<String>)

/** What a finished process printed, [dropped] bytes past the cap, and whether it exited 0. */
data class ProcessOutput(val output: String, val dropped: Long, val ok: Boolean)

sealed class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NotStarted(command: String, cause: Throwable) : ProcessFailure("$command could not be started.", cause)

    class TimedOut(command: String, timeout: Duration) : ProcessFailure("$command ran past $timeout and was stopped.")
}

/** Runs [spec] to its end within [timeout], keeping at most [Processes.maxOutputBytes] of its output. */
fun Processes.call(spec: ProcessSpec, timeout: Duration): ProcessOutput {
    val process = start(spec)
    process.outputStream.close()
    val kept = ByteArrayOutputStream()
    var dropped = 0L
    val reader = thread(isDaemon = true) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        process.inputStream.use { input ->
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                val room = (maxOutputBytes - kept.size()).coerceIn(0, n)
                kept.write(buffer, 0, room)
                dropped += n - room
            }
        }
    }
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly()
        throw ProcessFailure.TimedOut(spec.command.firstOrNull().orEmpty(), timeout)
    }
    reader.join()
    return ProcessOutput(kept.toString(Charsets.UTF_8), dropped, process.exitValue() == 0)
}
