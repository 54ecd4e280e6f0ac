/*
 * Runs a probe query on SQL Server with actual XML plans turned on and reports which of the given
 * indexes on the probe's table ran at least once. It also reads the plan's elapsed time, and lists
 * the table's indexes with their key columns. measure skips the query's own result set and passes
 * the next returned row to parse. The elements and id helpers let parse match plan nodes by
 * namespace and by unbracketed name.
 */
package com.altatix.datasource.index

import com.altatix.datasource.engine.SqlAdapter
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import java.sql.Connection
import java.sql.SQLException
import javax.xml.parsers.DocumentBuilderFactory

internal object SqlServerPlans : IndexPlans(PlanMethod("STATISTICS XML", true)) {
    private const val NS = "http://schemas.microsoft.com/sqlserver/2004/07/showplan"

    /**
     * The SET options apply to the connection's session, so they stay in force after this
     * statement closes.
     */
    override fun measure(c: Connection, probe: IndexProbe, indexes: Set<String>): IndexPlan =
        c.createStatement().use { s ->
            s.queryTimeout = 10
            s.execute("SET LOCK_TIMEOUT 1000")
            s.execute("SET STATISTICS XML ON")
            var has = s.execute(probe.query)
            var afterQuery = false
            // By the JDBC rules, results are exhausted only when there is no result set and the
            // update count is -1.
            while (has || s.updateCount != -1) {
                if (has) {
                    // The first result set holds the query's own rows; the plan comes after it.
                    if (afterQuery) s.resultSet.use { rs -> if (rs.next()) return parse(rs.getString(1), c.catalog, probe, indexes) }
                    afterQuery = true
                }
                has = s.moreResults
            }
            // Reached when no result set after the first one has a row.
            throw SQLException("SQL Server returned no actual execution plan. Check SHOWPLAN permission.")
        }

    internal fun parse(
        plan: String,
        database: String,
        probe: IndexProbe,
        indexes: Set<String>,
    ): IndexPlan {
        // Namespace-aware parsing is needed because the root check and elements() match by
        // namespace and local name.
        val root = DocumentBuilderFactory.newNSInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
        }.newDocumentBuilder().parse(InputSource(StringReader(plan))).documentElement
        if (root.namespaceURI != NS || root.localName != "ShowPlanXML") {
            throw SQLException("Expected a SQL Server ShowPlanXML document.")
        }
        // An Object counts only when its unbracketed Index is requested and its Schema, Table and
        // Database match the probe and the connection's catalog.
        val used = root.elements("Object").mapNotNull { obj ->
            val index = obj.id("Index").takeIf { it in indexes && obj.id("Schema") == probe.schema && obj.id("Table") == probe.table && obj.id("Database") == database }
                ?: return@mapNotNull null
            // The Object must be a grandchild of a RelOp, as in RelOp > IndexScan > Object, or it
            // is dropped.
            val relOp = obj.parentNode.parentNode as? Element ?: return@mapNotNull null
            // elements() returns every descendant, so the grandparent check keeps only this
            // RelOp's own counters and not those of nested operators. A missing or non-numeric
            // ActualExecutions counts as 0.
            index.takeIf { relOp.localName == "RelOp" && relOp.elements("RunTimeCountersPerThread").any { it.parentNode.parentNode == relOp && (it.getAttribute("ActualExecutions").toLongOrNull() ?: 0) > 0 } }
        }.distinct()
        // Null when the plan has no QueryTimeStats or its ElapsedTime is not a number.
        val elapsed = root.elements("QueryTimeStats").firstOrNull()?.getAttribute("ElapsedTime")?.toDoubleOrNull()
        return IndexPlan(elapsed, used, plan)
    }

    override fun indexes(adapter: SqlAdapter, c: Connection, schema: String, table: String): List<ReviewIndex> =
        c.prepareStatement(
            """
            SELECT i.name, col.name, ic.is_included_column, i.has_filter, i.is_disabled, i.type
            FROM sys.tables t JOIN sys.schemas s ON s.schema_id=t.schema_id
            JOIN sys.indexes i ON i.object_id=t.object_id
            JOIN sys.index_columns ic ON ic.object_id=t.object_id AND ic.index_id=i.index_id
            JOIN sys.columns col ON col.object_id=t.object_id AND col.column_id=ic.column_id
            WHERE s.name=? AND t.name=? AND i.is_hypothetical=0 AND i.name IS NOT NULL
            ORDER BY i.name, ic.key_ordinal
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, schema)
            ps.setString(2, table)
            ps.executeQuery().use { rs ->
                val keyColumns = LinkedHashMap<String, MutableList<String>>()
                val shown = LinkedHashMap<String, MutableList<String>>()
                while (rs.next()) {
                    val name = rs.getString(1)
                    val column = rs.getString(2)
                    val included = rs.getBoolean(3)
                    // getOrPut runs before the filter, so every index gets an entry. A filtered or
                    // disabled index with columns a, INCLUDE b yields empty keys and the
                    // definition "ix: a, INCLUDE b".
                    keyColumns.getOrPut(name) { mutableListOf() }.takeIf {
                        !included && !rs.getBoolean(4) && !rs.getBoolean(5) && rs.getInt(6) in 1..2
                    }?.add(column)
                    shown.getOrPut(name) { mutableListOf() }
                        .add(if (included) "INCLUDE $column" else column)
                }
                keyColumns.map { (name, keys) -> ReviewIndex(name, "$name: ${shown.getValue(name).joinToString()}", keys) }
            }
        }

    private fun Element.elements(tag: String) = getElementsByTagNameNS(NS, tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

    /**
     * "[dbo]" becomes "dbo" and "[a]]b]" becomes "a]b".
     */
    private fun Element.id(attribute: String) = getAttribute(attribute).removeSurrounding("[", "]").replace("]]", "]")
}
