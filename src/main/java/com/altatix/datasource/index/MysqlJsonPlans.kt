package com.altatix.datasource.index

import java.sql.Connection
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

// MySQL & compatible family: the plan command returns the plan as one text row holding JSON. An index counts
// as used when a node for one of the probe's tables names it as `key` (and, for executing commands, looped).
abstract class MysqlJsonPlans(command: String, executes: Boolean) : IndexPlans(PlanMethod(command, executes)) {
    override fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan {
        // Expects exactly one row; single() throws otherwise.
        val plan = c.planLines("${method.name} ${probe.query}").single()
        val root = JSON.readTree(plan)
        val tableNames = probe.planTables(c.catalog)
        val used = LinkedHashSet<String>()
        fun visit(node: JsonNode) {
            if (node.isObject) {
                val key = node.path("key").asString("")
                // A missing r_loops reads as 0, so executed nodes that never looped don't count.
                if (node.path("table_name").asString("") in tableNames && key in indexes && (!method.executes || node.path("r_loops").asLong(0) > 0)) used += key
            }
            // Plan nodes nest inside objects and arrays at any depth.
            if (node.isContainer) node.forEach { visit(it) }
        }
        visit(root)
        // Estimated plans have no r_total_time_ms, so millis stays null.
        val ms = root.path("query_block").path("r_total_time_ms")
        return IndexPlan(if (ms.isNumber) ms.asDouble() else null, used.toList(), plan)
    }

    private companion object {
        val JSON: JsonMapper = JsonMapper.builder().build()
    }
}
