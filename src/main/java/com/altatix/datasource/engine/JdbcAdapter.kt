/*
 * Turns a connection form into a checked ConnectionProfile and reads table, column, index and key
 * listings for JDBC engines out of DatabaseMetaData. Subclasses supply tableTypes and scope, and
 * may override internal and requiresDatabase. Each listing method first asks scope for the catalog
 * and schema, then runs its metadata queries and closes each ResultSet through use. The columns
 * method builds primary-key and foreign-key maps by column name and hands them to column, which
 * formats the type through typeOf. Arguments that the driver treats as LIKE patterns go through
 * exact, while plain-name arguments are passed as they are.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.browse.IndexInfo
import com.altatix.datasource.browse.Reference
import com.altatix.datasource.browse.TableRef
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/**
 * The machinery every JDBC-driven engine shares: the form is decoded one way and the schema is always
 * read out of the driver's metadata.
 */
abstract class JdbcAdapter : SqlAdapter {

    /**
     * When true, profile refuses a blank database. Otherwise an empty database is accepted and
     * stored as an empty string.
     */
    protected open val requiresDatabase = false

    /** The table kinds the engine reports. */
    protected abstract val tableTypes: Array<String>

    /**
     * The catalog and the schema name that metadata lookups for [schema] are scoped to.
     */
    protected abstract fun scope(
        meta: DatabaseMetaData,
        schema: String,
    ): Pair<String?, String?>

    /** Storage the user did not make, left out of the listings. */
    protected open fun internal(table: String): Boolean = false

    /**
     * The checks run in a fixed order: tls, host, port, user, then database. FormRules.verified is
     * reached only after every one of those checks has passed.
     */
    override fun profile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        now: Long,
    ): ConnectionProfile {
        val tls = FormRules.tls(request)

        val host = FormRules.host(request)
        // A host over 255 characters, or one holding whitespace, '/' or '?', is refused. For
        // example, "db/x" fails.
        if (host.length > 255 || host.any { it.isWhitespace() || it == '/' || it == '?' }) {
            FormRules.refuse("\"$host\" is not a host name.")
        }
        val port = FormRules.port(request, info.defaultPort)

        // The trimmed user is the value stored in the profile, and a blank user is refused.
        val user = request.user.trim().also {
            if (it.isEmpty()) FormRules.refuse("Give the user to sign in as.")
        }
        val database = request.database.trim()
        if (requiresDatabase && database.isEmpty()) FormRules.refuse("Give the database to open.")
        // The character check runs even when a database is optional. An empty name passes because
        // any is false on an empty string.
        if (database.any { it == '/' || it == '?' || it == '#' }) {
            FormRules.refuse("\"$database\" is not a database name.")
        }

        FormRules.verified(host, tls)

        return ConnectionProfile(
            id = id,
            name = name,
            engine = info.id,
            host = host,
            port = port,
            database = database,
            user = user,
            tls = tls,
            writes = request.writes,
            createdAt = createdAt,
            updatedAt = now,
        )
    }

    /**
     * For database "sales" and host "db1" this gives "sales @ db1". A blank database leaves just
     * "db1".
     */
    override fun defaultName(request: ConnectionRequest): String =
        listOf(request.database.trim(), FormRules.host(request))
            .filter(String::isNotEmpty)
            .joinToString(" @ ")

    /** DatabaseMetaData pattern arguments are LIKE expressions; a name must reach them as one. */
    protected fun exact(
        meta: DatabaseMetaData,
        name: String,
    ): String {
        // If the driver reports no escape string, the return inside ifEmpty leaves exact early
        // with the name unchanged.
        val escape = meta.searchStringEscape.orEmpty().ifEmpty { return name }
        // The escape is doubled first, so the escapes added for '_' and '%' are not doubled again.
        // With escape "\", "a_b%" becomes "a\_b\%".
        return name
            .replace(escape, escape + escape)
            .replace("_", escape + "_")
            .replace("%", escape + "%")
    }

    override fun tables(
        connection: Connection,
        schema: String,
    ): List<TableRef> {
        val meta = connection.metaData
        val (catalog, schemaName) = scope(meta, schema)
        // The table pattern "%" matches every table in the scoped schema. A null schema from scope
        // is passed as null rather than escaped.
        return meta.getTables(catalog, schemaName?.let { exact(meta, it) }, "%", tableTypes).use { found ->
            buildList {
                while (found.next()) {
                    val name = found.getString("TABLE_NAME")
                    if (internal(name)) continue
                    // Any type containing VIEW, such as "MATERIALIZED VIEW", is labelled view, and
                    // every other kind is labelled table.
                    val type = found.getString("TABLE_TYPE").orEmpty().uppercase()
                    add(TableRef(name, if ("VIEW" in type) "view" else "table", preview(schema, name)))
                }
            }
        }.sortedBy { it.name.lowercase() }
    }

    override fun columns(
        connection: Connection,
        schema: String,
        table: String,
    ): List<ColumnInfo> {
        val meta = connection.metaData
        val (catalog, schemaName) = scope(meta, schema)
        val schemaPattern = schemaName?.let { exact(meta, it) }

        // getPrimaryKeys and getImportedKeys take the schema and table as plain names. getColumns
        // below takes patterns, so only that call escapes them.
        val primary =
            meta.getPrimaryKeys(catalog, schemaName, table).use { found ->
                buildMap {
                    // KEY_SEQ is the column's position within the primary key. It becomes
                    // ColumnInfo.key, so columns outside the key get null.
                    while (found.next()) put(found.getString("COLUMN_NAME"), found.getInt("KEY_SEQ"))
                }
            }
        val references =
            meta.getImportedKeys(catalog, schemaName, table).use { found ->
                buildMap {
                    while (found.next()) {
                        // Engines that report no schema fall back to the catalog as the owner,
                        // which gives strings like "public.users.id".
                        val owner = found.getString("PKTABLE_SCHEM") ?: found.getString("PKTABLE_CAT")
                        put(
                            found.getString("FKCOLUMN_NAME"),
                            listOfNotNull(owner, found.getString("PKTABLE_NAME"), found.getString("PKCOLUMN_NAME"))
                                .joinToString("."),
                        )
                    }
                }
            }

        return meta.getColumns(catalog, schemaPattern, exact(meta, table), "%").use { found ->
            buildList {
                // Each column row looks up its key position and its reference by column name in
                // the two maps built above.
                while (found.next()) add(column(found, primary, references))
            }
        }
    }

    override fun indexes(
        connection: Connection,
        schema: String,
        table: String,
    ): List<IndexInfo> {
        val meta = connection.metaData
        val (catalog, schemaName) = scope(meta, schema)

        // getPrimaryKeys, like getIndexInfo, takes the schema as a plain name.
        val primaryNames =
            meta.getPrimaryKeys(catalog, schemaName, table).use { found ->
                buildList { while (found.next()) add(found.getString("PK_NAME")) }
            }.filterNotNull().toSet()

        // The (ordinal, column) pairs are collected per index name. For unique, the flag from the
        // last row seen for that index wins.
        val byName = mutableMapOf<String, MutableList<Pair<Int, String>>>()
        val unique = mutableMapOf<String, Boolean>()
        // Passing false asks for all indexes, not only unique ones, and true allows the driver to
        // return approximate data.
        meta.getIndexInfo(catalog, schemaName, table, false, true).use { found ->
            while (found.next()) {
                // Rows without an index name or a column name are skipped and add no index.
                val index = found.getString("INDEX_NAME") ?: continue
                val column = found.getString("COLUMN_NAME") ?: continue
                byName.getOrPut(index) { mutableListOf() }.add(found.getInt("ORDINAL_POSITION") to column)
                unique[index] = !found.getBoolean("NON_UNIQUE")
            }
        }

        // The parts are sorted by ordinal position, so columns come out in index order whatever
        // the row order was.
        return byName.map { (name, parts) ->
            IndexInfo(
                name = name,
                columns = parts.sortedBy { it.first }.map { it.second },
                unique = unique[name] == true,
                primary = name in primaryNames || name.equals("PRIMARY", ignoreCase = true),
            )
        }.sortedWith(compareByDescending<IndexInfo> { it.primary }.thenBy { it.name })
    }

    override fun references(
        connection: Connection,
        schema: String,
        table: String,
    ): Pair<List<Reference>, List<Reference>> {
        // Groups the key rows into one reference per constraint, keeping the column order.
        fun read(found: ResultSet): List<Reference> {
            // A linked map keeps constraints in the order the driver first returned them.
            val grouped = linkedMapOf<String, MutableList<Array<String>>>()
            while (found.next()) {
                val from =
                    listOfNotNull(found.getString("FKTABLE_SCHEM") ?: found.getString("FKTABLE_CAT"), found.getString("FKTABLE_NAME"))
                        .joinToString(".")
                val to =
                    listOfNotNull(found.getString("PKTABLE_SCHEM") ?: found.getString("PKTABLE_CAT"), found.getString("PKTABLE_NAME"))
                        .joinToString(".")
                // A key with no FK_NAME gets a synthetic name such as
                // "public.orders>public.users".
                val name = found.getString("FK_NAME") ?: "$from>$to"
                // The grouping key joins name, source and target, so same-named constraints
                // between different tables stay apart. Each array holds name, from, from column,
                // to and to column.
                grouped.getOrPut("$name|$from|$to") { mutableListOf() } +=
                    arrayOf(name, from, found.getString("FKCOLUMN_NAME"), to, found.getString("PKCOLUMN_NAME"))
            }
            // The first row supplies the name and both tables. The column lists follow the row
            // order within the group.
            return grouped.values.map { parts ->
                Reference(
                    name = parts[0][0],
                    from = parts[0][1],
                    columns = parts.map { it[2] },
                    to = parts[0][3],
                    toColumns = parts.map { it[4] },
                )
            }
        }

        val meta = connection.metaData
        val (catalog, schemaName) = scope(meta, schema)
        // A failure while reading outgoing keys propagates to the caller. A failure while reading
        // incoming keys yields an empty list instead.
        val out = meta.getImportedKeys(catalog, schemaName, table).use(::read)
        val inward =
            runCatching {
                meta.getExportedKeys(catalog, schemaName, table).use(::read)
            }.getOrDefault(emptyList())
        return out to inward
    }

    override fun allColumns(
        connection: Connection,
        schema: String,
    ): Map<String, List<ColumnInfo>> {
        val meta = connection.metaData
        val (catalog, schemaName) = scope(meta, schema)
        val out = mutableMapOf<String, MutableList<ColumnInfo>>()
        // A single getColumns call covers every table in the schema. These columns carry no key
        // position and no reference, because empty maps are passed.
        meta.getColumns(catalog, schemaName?.let { exact(meta, it) }, "%", "%").use { found ->
            while (found.next()) {
                val name = found.getString("TABLE_NAME")
                if (internal(name)) continue
                out.getOrPut(name) { mutableListOf() }.add(column(found, emptyMap(), emptyMap()))
            }
        }
        return out
    }

    private fun column(
        found: ResultSet,
        primary: Map<String, Int>,
        references: Map<String, String>,
    ): ColumnInfo {
        val name = found.getString("COLUMN_NAME")
        val raw = found.getString("TYPE_NAME").orEmpty()
        return ColumnInfo(
            name = name,
            type = typeOf(raw, found.getInt("COLUMN_SIZE"), found.getInt("DECIMAL_DIGITS")),
            nullable = found.getInt("NULLABLE") != 0,
            key = primary[name],
            default = found.getString("COLUMN_DEF"),
            references = references[name],
        )
    }

    /**
     * A declared type with its length is how an operator reads a column: varchar means nothing written
     * down, varchar(255) is a field length. `COLUMN_SIZE` defaults an unstated length to the driver's
     * own maximum; printing that maximum would lie about every column in the table.
     */
    private fun typeOf(
        name: String,
        size: Int,
        digits: Int,
    ): String =
        when {
            // Names are matched in lowercase but printed as the driver reported them. For example,
            // varchar with size 255 gives "varchar(255)", varchar with size Int.MAX_VALUE gives
            // "varchar", and numeric with 10 and 2 gives "numeric(10,2)".
            size <= 0 || size >= Int.MAX_VALUE / 2 -> name

            name.lowercase() in SIZED -> "$name($size)"

            // A negative digit count falls through to the bare name. getInt reads SQL NULL as 0,
            // so such a column prints as "numeric(10,0)".
            name.lowercase() in DECIMAL && digits >= 0 -> "$name($size,$digits)"

            else -> name
        }

    /** Quote an identifier, doubling whatever quote it already carries. */
    protected fun quoteWith(
        name: String,
        quote: Char,
    ): String = "$quote${name.replace(quote.toString(), "$quote$quote")}$quote"

    private companion object {
        /**
         * Types listed here print their length. Every other type name prints bare unless it falls
         * under DECIMAL.
         */
        val SIZED =
            setOf(
                "varchar",
                "char",
                "bpchar",
                "character varying",
                "character",
                "nvarchar",
                "nchar",
                "varbinary",
                "binary",
                "bit varying",
                "varbit",
            )
        val DECIMAL = setOf("numeric", "decimal")
    }

    /**
     * A null value is bound as a VARCHAR NULL, and every other value is bound as a string.
     */
    override fun bind(
        statement: PreparedStatement,
        index: Int,
        value: String?,
    ) = if (value == null) statement.setNull(index, Types.VARCHAR) else statement.setString(index, value)
}
