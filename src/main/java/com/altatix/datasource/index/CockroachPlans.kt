/*
 * Runs the probe under EXPLAIN ANALYZE (VERBOSE) and scans the plan rows as text, collecting
 * probed indexes read under the probe's tables once each in plan order, and converting the
 * execution time to milliseconds.
 */
package com.altatix.datasource.index

import java.sql.Connection

// CockroachDB: EXPLAIN ANALYZE (VERBOSE) `table:` lines (shown after each `actual row count:`) name the read
// per table as `<table>@<index>`; the execution time line reads like `execution time: 5.616ms`.
object CockroachPlans : IndexPlans(PlanMethod("EXPLAIN ANALYZE", executes = true)) {

    private val duration = Regex("([0-9.]+)(ns|\u00b5s|\u03bcs|us|ms|s)")

    override fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan {
        val lines = c.planLines("EXPLAIN ANALYZE (VERBOSE) ${probe.query}")
        val tableNames = probe.planTables(c.schema, false)
        val used = LinkedHashSet<String>()
        var afterRows = false
        for (line in lines) {
            // Strips tree-drawing prefixes so nested fields match by their plain label.
            val field = line.trimStart(' ', '│', '├', '└', '─')
            // Each new `•` node clears the flag, so a `table:` line counts only after its own
            // node's row count.
            if (field.startsWith("•")) { afterRows = false; continue }
            if (field.startsWith("actual row count:")) { afterRows = true; continue }
            if (afterRows && field.startsWith("table: ")) {
                val scan = field.removePrefix("table: ")
                if (scan.substringBeforeLast('@') in tableNames) {
                    // Splits at the last '@'; a line without '@' yields the whole text on both
                    // sides.
                    val index = scan.substringAfterLast('@')
                    if (index in indexes) used += index
                }
            }
        }
        val ms = lines.firstOrNull { it.startsWith("execution time: ") }?.substringAfter(": ")?.let { v ->
            duration.matchEntire(v)?.let { m ->
                val n = m.groupValues[1].toDouble()
                // For example, `250µs` gives 250 × 0.001 = 0.25; plain `s` falls to the else
                // branch and is multiplied by 1000.
                n * when (m.groupValues[2]) { "ns" -> 0.000001; "µs", "μs", "us" -> 0.001; "ms" -> 1.0; else -> 1000.0 }
            }
        }
        return IndexPlan(ms, used.toList(), lines.joinToString("\n"))
    }
}
