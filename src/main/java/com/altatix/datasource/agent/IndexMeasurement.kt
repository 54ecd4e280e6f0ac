/*
 * Checks the plan of one read-only query against the indexes whose leading keys match a probe's
 * ordered columns. measure resolves the target database and validates the statement with
 * StatementGuard. It then opens a notifier task and does the plan work inside a single connection.
 * SQL errors raised in that connection become 422 query errors. Cancellation or interruption marks
 * the task cancelled, any other throwable marks it failed, and every error is rethrown.
 */
package com.altatix.datasource.agent

import com.altatix.datasource.DataSourceException
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.query.StatementGuard
import com.altatix.datasource.query.StatementKind
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.sql.SQLException
import java.util.concurrent.CancellationException

/** Measures the query plan of a single read-only query against the existing indexes. */
class IndexMeasurement(
    private val connections: ConnectionManager,
    private val notifier: Notifier = Notifier.NONE,
) {
    /**
     * Both validation checks run before notifier.begin, so a refused probe never creates a running
     * task.
     */
    suspend fun measure(
        id: String,
        probe: IndexProbe,
    ): IndexPlan {
        val db = connections.resolve(id)
        val check = StatementGuard.check(probe.query, db.sql.backslashEscapes)
        // Only a parsed statement classified READ whose verb is SELECT or WITH passes; a READ
        // statement with any other verb is still refused with 422.
        if (
            !check.parsed ||
            check.kind != StatementKind.READ ||
            check.verb !in setOf("SELECT", "WITH")
        ) {
            refuse("Choose a single read-only SELECT to measure.")
        }
        if (probe.columns.isEmpty()) {
            refuse("Choose the ordered index columns to verify.")
        }
        val running = notifier.begin(Work("database-index-plan", "Check query plan"))
        try {
            val result =
                connections.withConnection(db) { connection ->
                    try {
                        val plans = db.sql.indexPlans(connection)
                        // Names of indexes whose leading keys are exactly the probed columns.
                        val existing =
                            plans
                                .indexes(db.sql, connection, probe.schema, probe.table)
                                .filter { index ->
                                    index.keys.take(probe.columns.size) == probe.columns
                                }.mapTo(mutableSetOf()) { it.name }
                        plans.measure(
                            connection,
                            probe.copy(query = check.sql),
                            existing,
                        )
                    } catch (cause: SQLException) {
                        throw DataSourceException(
                            422,
                            DataSourceException.QUERY,
                            cause.message ?: "The database could not measure this query.",
                        )
                    }
                }
            running.done("")
            return result
        } catch (cause: CancellationException) {
            running.cancelled()
            throw cause
        } catch (cause: InterruptedException) {
            running.cancelled()
            throw cause
        } catch (cause: Throwable) {
            running.failed(FailureReason.of(cause))
            throw cause
        }
    }

    private fun refuse(message: String): Nothing = throw DataSourceException(422, DataSourceException.REFUSED, message)
}
