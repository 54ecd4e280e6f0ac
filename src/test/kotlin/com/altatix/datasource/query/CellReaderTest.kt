/*
 * Reads one SQLite row through a CellReader capped at 4 and checks each cell's text, along with
 * the full size reported when a value was cut.
 */
package com.altatix.datasource.query

import com.altatix.datasource.query.CellReader.Cell
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CellReaderTest {
    @Test
    fun rendersCellsWithinTheirCap() {
        DriverManager.getConnection("jdbc:sqlite::memory:").use { c ->
            c.createStatement().use { s ->
                s.execute("create table q_cells (n text, t text, b blob, small blob, yes boolean, no boolean, num int)")
                s.execute("insert into q_cells values (null, 'abcdefgh', x'00ff10', x'0aff', 1, 0, 123456)")
                s.executeQuery("select * from q_cells").use { rs ->
                    rs.next()
                    val kinds = (1..7).map { ValueKind.of(rs.metaData.getColumnType(it), rs.metaData.getColumnTypeName(it)) }
                    val reader = CellReader(4)
                    // 'abcdefgh' keeps 4 of its 8 characters and reports 8. The three-byte blob
                    // shows 2 bytes as 0x00ff and reports 3, while the two-byte blob fits and
                    // reports null. 123456 keeps 1234 of its 6 digits. 1 and 0 under a boolean
                    // column read as true and false.
                    assertEquals(
                        listOf(
                            Cell(null, null), Cell("abcd", 8), Cell("0x00ff", 3), Cell("0x0aff", null),
                            Cell("true", null), Cell("false", null), Cell("1234", 6),
                        ),
                        kinds.mapIndexed { i, kind -> reader.read(rs, i + 1, kind) },
                    )
                }
            }
        }
    }
}
