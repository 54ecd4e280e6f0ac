package com.altatix.datasource.agent

/**
 * Chooses which tables the /ask prompt describes, so a large schema fits in context
 * without losing the table a question is about.
 *
 * Strategy: full column lists only for the few tables that look relevant to the question
 * and its SQL, bare names for a bounded number of the others, and nothing for the rest.
 * Scoring is purely lexical, so this class stays synchronous.
 */
class SchemaDigest(
    private val described: Int = DESCRIBED,
    private val named: Int = NAMED,
) {

    /** What to put into the prompt for one question. [full] and [names] are disjoint. */
    data class Selection(
        val full: List<SchemaTable>,
        val names: List<SchemaTable>,
        val left: Int,
    )

    /**
     * Split [tables] for [question].
     *
     * - Up to `described` tables that match the question or [sql]: their full columns are described.
     * - The next `named` by score, ordered by qualified name: referenced by bare name.
     * - The remainder are not mentioned at all — [Selection.left] says how many.
     *
     * A schema that fits entirely is described in full, with nothing left out.
     */
    fun select(question: String, sql: String?, tables: List<SchemaTable>): Selection {
        /**
         * A schema of at most `described` tables is returned whole, even tables scoring zero, so
         * nothing is left out.
         */
        if (tables.size <= described) return Selection(tables, emptyList(), 0)

        val asked = words(question)
        /**
         * A null SQL yields no words, so it adds nothing to any score.
         */
        val written = words(sql ?: "")

        val scored = tables
            .map { it to score(it, asked, written) }
            .sortedWith(compareByDescending<Pair<SchemaTable, Int>> { it.second }.thenBy { it.first.qualified })

        /**
         * Only tables with a positive score are described, so fewer than `described` may be
         * chosen; ties go by qualified name.
         */
        val full = scored.filter { it.second > 0 }.take(described).map { it.first }
        /**
         * Keeps score order, so take(named) below keeps the highest-scoring tables before they are
         * re-sorted by name.
         */
        val rest = scored.map { it.first }.filter { it !in full }

        // Ordered by qualified name, so the prompt is stable for a stable schema.
        val names = rest.take(named).sortedBy { it.qualified }
        /**
         * For example, 700 tables with 20 matches give 680 in rest, 600 named and 80 left.
         */
        return Selection(full, names, rest.size - names.size)
    }

    private fun score(table: SchemaTable, asked: Set<String>, written: Set<String>): Int {
        val name = words(table.name)
        // The whole table name, lowercased and stemmed, for a direct mention.
        val whole = stem(table.name.lowercase())
        var score = 0
        // Name words found in the SQL weigh twice as much as those found in the question.
        score += 4 * name.count { it in asked }
        score += 8 * name.count { it in written }
        // A question that already names the table outright is almost certainly about it.
        if (whole in asked || table.name.lowercase() in asked) score += 6
        if (whole in written || table.name.lowercase() in written) score += 10
        // Column-level echoes are weak evidence on their own.
        score += minOf(3, table.columns.flatMap { words(it.name) }.toSet().count { it in asked })
        return score
    }

    companion object {
        const val DESCRIBED = 20
        const val NAMED = 600

        private val STOP = setOf(
            "the", "a", "an", "of", "for", "to", "in", "on", "by", "with", "and", "or", "all",
            "every", "each", "show", "me", "list", "find", "get", "give", "what", "which", "who",
            "how", "many", "much", "is", "are", "was", "were", "that", "this", "from", "where",
            "id", "ids", "per", "last", "first", "top", "most", "it", "their", "them", "its",
            "my", "our", "be", "has", "have",
        )

        /** Tokenize: split camelCase, lowercase, split on punctuation, drop stop words, stem. */
        fun words(text: String): Set<String> = text
            .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length > 1 && it !in STOP }
            .map(::stem)
            .toSet()

        /**
         * Applied to question, SQL and table words alike, so plural and singular forms meet:
         * "categories" becomes "category", "boxes" becomes "box" and "orders" becomes "order",
         * while "address" stays.
         */
        fun stem(word: String): String = when {
            word.length > 4 && word.endsWith("ies") -> word.dropLast(3) + "y"
            word.length > 4 && (word.endsWith("ses") || word.endsWith("xes")
                || word.endsWith("ches") || word.endsWith("shes")) -> word.dropLast(2)
            word.length > 3 && word.endsWith("s") && !word.endsWith("ss") -> word.dropLast(1)
            else -> word
        }
    }
}
