package com.altatix.datasource

import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.ConnectionView
import com.altatix.notification.Notifier
import java.nio.file.Path
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows

/** The servers on this machine, as the tests reach them. */
object Fixtures {
    const val POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"
    const val MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/test?user=root&allowPublicKeyRetrieval=true&sslMode=DISABLED"

    /** A manager as the app makes it, keeping its store in [dir] and finding databases in [root]. */
    fun manager(dir: Path, root: Path? = null): ConnectionManager = ConnectionManager.create(dir, { root }, Notifier.NONE)

    suspend fun ConnectionManager.postgres(writes: Boolean = false): ConnectionView =
        create(ConnectionRequest(name = "pg", engine = "postgresql", host = "127.0.0.1", port = 5432, database = "test", user = "postgres", writes = writes))

    suspend fun ConnectionManager.mariadb(writes: Boolean = false): ConnectionView =
        create(ConnectionRequest(name = "maria", engine = "mariadb", host = "127.0.0.1", port = 3306, database = "test", user = "root", writes = writes))

    suspend fun ConnectionManager.sqlite(file: Path, writes: Boolean = false): ConnectionView =
        create(ConnectionRequest(name = "lite", engine = "sqlite", database = file.toString(), writes = writes))

    /** Runs setup statements on a server directly, outside the library. */
    fun exec(url: String, vararg statements: String) =
        DriverManager.getConnection(url).use { c -> c.createStatement().use { s -> statements.forEach(s::execute) } }

    /** [block] fails with a [DataSourceException] of [status] and [code]; returns it. */
    inline fun refused(status: Int, code: String, block: () -> Unit): DataSourceException =
        assertThrows<DataSourceException> { block() }.also {
            assertEquals(status to code, it.status to it.code, it.message)
        }
}
