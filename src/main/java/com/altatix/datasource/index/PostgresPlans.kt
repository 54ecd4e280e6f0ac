/*
 * Collects PostgreSQL plans and index metadata for a probed table. measure sets statement and lock
 * timeouts with SET LOCAL, which last only until the current transaction ends. It then runs the
 * probe under EXPLAIN ANALYZE with JSON output and walks the plan tree. Along the way it collects
 * the candidate indexes on nodes that belong to the probed table and ran at least once, and it
 * reads the total execution time. indexes queries the system catalogs for every index on a table,
 * with its definition and, where it applies, its key columns.
 */
package com.altatix.datasource.index

import com.altatix.datasource.engine.SqlAdapter
import java.sql.Connection
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * PostgreSQL execution-plan collection. Runs the probe under
 * `EXPLAIN (ANALYZE, BUFFERS, VERBOSE, FORMAT JSON)` with statement and lock timeouts, so the
 * statement is executed.
 */
internal object PostgresPlans : IndexPlans(PlanMethod("EXPLAIN ANALYZE", executes = true)) {

    /**
     * One mapper is shared by all measure calls.
     */
    private val JSON = JsonMapper.builder().build()

    override fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan =
        c.createStatement().use { statement ->
            statement.execute("SET LOCAL statement_timeout = '10s'")
            statement.execute("SET LOCAL lock_timeout = '1s'")
            statement.executeQuery("EXPLAIN (ANALYZE, BUFFERS, VERBOSE, FORMAT JSON) ${probe.query}")
                .use { rs ->
                    rs.next()
                    val plan = rs.getString(1)
                    // The JSON output is an array that holds one plan object.
                    val root = JSON.readTree(plan).first()
                    val used = linkedSetOf<String>()

                    // Nodes without a relation of their own belong to the table of the node above them.
                    fun visit(node: JsonNode, target: Boolean) {
                        val relation = node.has("Relation Name")
                        val here = relation &&
                                node.path("Relation Name").asString("") == probe.table &&
                                node.path("Schema").asString("") == probe.schema
                        // A Bitmap Index Scan has no relation of its own, so under a Bitmap Heap
                        // Scan on the probed table it inherits target = true.
                        val searched = here || (!relation && target)
                        val index = node.path("Index Name").asString("")
                        // Zero actual loops means the node never ran, so its index is not counted.
                        if (searched && index in indexes && node.path("Actual Loops").asLong(0) > 0) {
                            used += index
                        }
                        // Each child is visited with this node's result, which carries table
                        // ownership down the tree.
                        node.path("Plans").forEach { child -> visit(child, searched) }
                    }

                    // The root node has no parent table to inherit from.
                    visit(root.path("Plan"), target = false)
                    val milliseconds = root.path("Execution Time").asDouble()
                    // The linked set drops repeats and keeps indexes in the order they were first
                    // met.
                    IndexPlan(milliseconds, used.toList(), plan)
                }
        }

    override fun indexes(adapter: SqlAdapter, c: Connection, schema: String, table: String): List<ReviewIndex> {
        // Key columns are listed only for valid, non-partial btree indexes.
        val query = """
            SELECT idx.relname, pg_catalog.pg_get_indexdef(i.indexrelid),
                   CASE WHEN am.amname = 'btree' AND i.indisvalid AND i.indpred IS NULL THEN
                     ARRAY(SELECT a.attname FROM unnest(i.indkey) WITH ORDINALITY AS k(attnum, pos)
                           LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = k.attnum
                           WHERE k.pos <= i.indnkeyatts ORDER BY k.pos)
                   END
            FROM pg_catalog.pg_index i
            JOIN pg_catalog.pg_class idx ON idx.oid = i.indexrelid
            JOIN pg_catalog.pg_am am ON am.oid = idx.relam
            JOIN pg_catalog.pg_class t ON t.oid = i.indrelid
            JOIN pg_catalog.pg_namespace n ON n.oid = t.relnamespace
            WHERE n.nspname = ? AND t.relname = ?
            ORDER BY idx.relname
        """.trimIndent()
        return c.prepareStatement(query).use { statement ->
            statement.setString(1, schema)
            statement.setString(2, table)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        // Non-btree, invalid or partial indexes give a NULL array and so an empty
                        // list. Expression columns have attnum 0, match no row in the left join
                        // and appear as null entries. INCLUDE columns lie beyond indnkeyatts and
                        // are left out.
                        val keys = (rows.getArray(3)?.array as? Array<*>)?.map { it as? String } ?: emptyList()
                        // The arguments are the index name, its CREATE INDEX definition and its
                        // key columns in key order.
                        add(ReviewIndex(rows.getString(1), rows.getString(2), keys))
                    }
                }
            }
        }
    }
}
