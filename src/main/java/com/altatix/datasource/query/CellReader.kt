package com.altatix.datasource.query

import java.sql.Blob
import java.sql.ResultSet
import java.sql.SQLException
import kotlin.math.min

/** Renders result-set cells to display strings, truncated to at most maxChars characters. */
internal class CellReader(private val maxChars: Int) {

    /** A rendered cell plus the full length of any value it had to truncate. */
    data class Cell(val text: String?, val fullLength: Long?)

    fun read(results: ResultSet, index: Int, kind: ValueKind): Cell {
        val value: Any? = try {
            results.getObject(index)
        } catch (e: SQLException) {
            // The driver cannot map this column; fall back to its textual rendering.
            return fit(runCatching { results.getString(index) }.getOrNull())
        }
        return when (value) {
            null -> Cell(null, null)
            is Blob -> {
                // Each byte renders as two hex digits, so only maxChars / 2 bytes are read; with
                // maxChars 100, at most 50 bytes give "0x" plus 100 digits.
                val fetch = min(value.length(), (maxChars / 2).toLong()).toInt()
                // Blob positions start at 1. The full Blob length is passed on so the cell reports
                // the untruncated size.
                bytes(value.getBytes(1, fetch), value.length())
            }
            is ByteArray -> bytes(value)
            is Boolean -> Cell(value.toString(), null)
            else ->
                // A number read from a BOOLEAN column is rendered as a boolean.
                if (kind == ValueKind.BOOLEAN && value is Number) {
                    Cell((value.toInt() != 0).toString(), null)
                } else {
                    // Anything else renders as the driver's text, capped by fit.
                    fit(results.getString(index) ?: value.toString())
                }
        }
    }

    private fun fit(text: String?): Cell = when {
        text == null -> Cell(null, null)
        // fullLength holds the untruncated character count, so callers can tell the text was cut.
        text.length > maxChars -> Cell(text.take(maxChars), text.length.toLong())
        else -> Cell(text, null)
    }

    private fun bytes(value: ByteArray, length: Long = value.size.toLong()): Cell {
        val shown = min(value.size, maxChars / 2)
        val text = StringBuilder(2 + shown * 2).append("0x")
        for (i in 0 until shown) {
            val v = value[i].toInt() and 0xFF
            text.append(HEX[v ushr 4]).append(HEX[v and 0xF])
        }
        // A length is reported only when some bytes were left out.
        return Cell(text.toString(), length.takeIf { it > shown })
    }

    private companion object {
        const val HEX = "0123456789abcdef"
    }
}
