/*
 * Reuses the PostgreSQL adapter for CockroachDB and changes only its engine info, its index plans
 * and its database requirement.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.index.CockroachPlans
import com.altatix.datasource.index.IndexPlans
import java.sql.Connection

class CockroachAdapter : PostgresAdapter() {
    override val info = super.info.let { base ->
        base.copy(
            id = DatabaseEngine.COCKROACHDB,
            title = "CockroachDB",
            serverVersions = "23.1 and later",
            defaultPort = 26257,
            fields = base.fields.map {
                // Only the port, user and database fields get new placeholders; labels and
                // required flags come unchanged from the base fields.
                when (it.id) {
                    "port" -> it.copy(placeholder = "26257")
                    "user" -> it.copy(placeholder = "root")
                    "database" -> it.copy(placeholder = "defaultdb")
                    else -> it
                }
            },
        )
    }

    override fun indexPlans(connection: Connection): IndexPlans = CockroachPlans

    /**
     * Reports that no database name is required.
     */
    override val requiresDatabase: Boolean
        get() = false
}
