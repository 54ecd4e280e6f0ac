package com.altatix.datasource.index

import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.Table
import net.sf.jsqlparser.util.TablesNamesFinder

/**
 * The names under which the query refers to the probed table, leaving out names that also refer to
 * other tables. With aliases, a table's alias is used in place of its name. Unparsable queries give
 * an empty set.
 */
internal fun IndexProbe.planTables(defaultSchema: String?, aliases: Boolean = true): Set<String> {
    val found = linkedMapOf<String, MutableSet<Boolean>>()
    val finder = object : TablesNamesFinder<Void>() {
        override fun extractTableName(tableRef: Table): String {
            val name = tableRef.unquotedName
            val referredAs = if (aliases) tableRef.alias?.unquotedName ?: name else name
            // Database-qualified references never count, and an unqualified table takes the
            // connection's default schema.
            val belongs = name == this@planTables.table &&
                    (tableRef.unquotedSchemaName ?: defaultSchema) == this@planTables.schema &&
                    tableRef.unquotedDatabaseName.isNullOrEmpty()
            // Each name collects whether every use of it points at the probed table. For example,
            // alias "a" used for both the probed table and another table gets {true, false} and is
            // dropped below.
            found.getOrPut(referredAs) { mutableSetOf() }.add(belongs)
            return super.extractTableName(tableRef)
        }
    }

    // A parse failure gives an empty set, so no index can count as used.
    return runCatching {
        finder.getTables(CCJSqlParserUtil.parse(query))
        found.filter { (_, uses) -> uses == setOf(true) }.keys
    }.getOrDefault(emptySet())
}
