/*
 * Picks a MySQL plan command that fits the server version and reads index use and timing from the
 * text tree it returns. forServer parses the version string and returns the estimated collector
 * below 8.0.18, plain EXPLAIN ANALYZE for 8.0.18 to 8.0.20, and FORMAT=TREE for everything later.
 * measure runs the chosen command on the probe query. It keeps the tree lines whose step ran at
 * least once on a name the probed table goes by, and reports the candidate indexes named there
 * together with the first line's final actual time.
 */
package com.altatix.datasource.index

import java.sql.Connection

/**
 * MySQL execution-plan collection through `EXPLAIN ANALYZE`, which executes the statement. Index use
 * and timing are parsed from the analyzed tree.
 */
internal class MysqlPlans private constructor(private val command: String) :
    IndexPlans(PlanMethod("EXPLAIN ANALYZE", executes = true)) {

    override fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan {
        val aliases = probe.planTables(c.catalog)
        // single() throws unless the plan comes back as exactly one string.
        val plan = c.planLines("$command ${probe.query}").single()
        val used = plan.lines().mapNotNull { line ->
            val t = ACTUAL.find(line) ?: return@mapNotNull null
            // A step with loops=0 never ran, so its index is not counted as used.
            if (t.groupValues[2].toLongOrNull() == 0L) return@mapNotNull null
            // Strips the arrow and the trailing cost and timing, so "-> Index lookup on o using ix
            // (a=1)  (cost=…" becomes "Index lookup on o using ix (a=1)".
            val body = line.trimStart().removePrefix("-> ")
                .substringBefore("  (cost=").substringBefore("  (actual time=")
            val a = ACCESS.find(body) ?: return@mapNotNull null
            // Backticks are trimmed so that quoted names compare with the unquoted aliases from
            // planTables.
            if (a.groupValues[1].trim('`') !in aliases) return@mapNotNull null
            a.groupValues[2].trim('`').takeIf { it in indexes }
        }.distinct()
        // The first line is the root step, so its final actual time covers the whole statement;
        // this is null if the line has no timing.
        val millis = plan.lines().firstOrNull()
            ?.let { ACTUAL.find(it)?.groupValues?.get(1)?.toDoubleOrNull() }
        return IndexPlan(millis, used, plan)
    }

    companion object {
        fun forServer(version: String): IndexPlans {
            // "8.0.19-log" gives [8, 0, 19]; any part that is not a number counts as 0.
            val parts = version.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
            val major = parts.first()
            return when {
                major < 8 -> EstimatedMysqlPlans
                major == 8 && parts.getOrNull(1) == 0 -> {
                    val patch = parts.getOrNull(2) ?: 0
                    when {
                        patch in 0..17 -> EstimatedMysqlPlans // estimated plans only
                        patch in 18..20 -> early // plain EXPLAIN ANALYZE, without FORMAT=TREE
                        else -> tree
                    }
                }
                else -> tree
            }
        }

        private val tree = MysqlPlans("EXPLAIN ANALYZE FORMAT=TREE")
        private val early = MysqlPlans("EXPLAIN ANALYZE")

        // Groups: the operation's final actual time and its loop count.
        private val ACTUAL = Regex("\\(actual time=[0-9.eE+-]+?\\.\\.([0-9.eE+-]+) rows=\\S+ loops=(\\d+)\\)")
        /**
         * Captures the table name and the index name, either backtick-quoted or bare; a bare index
         * name ends at whitespace or "(".
         */
        private val ACCESS = Regex(
            "(?i)\\bindex (?:range scan|scan|lookup|skip scan) on (`[^`]+`|\\S+) " +
                "using (`[^`]+`|[^\\s(]+)",
        )
    }
}
