package com.altatix.datasource.index

import com.altatix.datasource.engine.SqlAdapter
import java.sql.Connection

// How a dialect's "what did each query read" probe runs.
abstract class IndexPlans(val method: PlanMethod) {
    // Lists the table's indexes, each with a `name: columns` detail.
    open fun indexes(adapter: SqlAdapter, c: Connection, schema: String, table: String): List<ReviewIndex> =
        adapter.indexes(c, schema, table).map { ReviewIndex(it.name, "${it.name}: ${it.columns.joinToString()}", it.columns) }

    // The read probe: the plan text, and which of `indexes` the plan read rows from.
    abstract fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan
}

fun Connection.planLines(sql: String, column: Int = 1): List<String> =
    createStatement().use { st ->
        st.queryTimeout = 10
        st.executeQuery(sql).use { rs ->
            buildList { while (rs.next()) add(rs.getString(column)) }
        }
    }
