/*
 * Reports SQLite index use by matching index names in EXPLAIN QUERY PLAN lines, with no timing.
 */
package com.altatix.datasource.index

import java.sql.Connection

internal object SqlitePlans : IndexPlans(PlanMethod("EXPLAIN QUERY PLAN", false)) {

    override fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan {
        val plan = c.planLines("EXPLAIN QUERY PLAN ${probe.query}", 4)
        val used = if (probe.schema != "main") emptyList() else indexes.filter { name ->
            plan.any { line ->
                val item = line.substringAfter(" USING COVERING INDEX ", line.substringAfter(" USING INDEX ", ""))
                item == name || item.startsWith("$name (")
            }
        }
        return IndexPlan(null, used, plan.joinToString("\n"))
    }
}
