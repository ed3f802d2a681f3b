package io.ellelio.pegel.device

import java.util.Locale

/**
 * Name matching between the catalog of presets and an AudioDeviceInfo.productName.
 *
 * Ranking, best first:
 *
 * - the whole name, tokens joined, equals the device name;
 * - the bare name (without its first token) equals the device name, if distinctive;
 * - all tokens of the name appear as a contiguous run in the device name;
 * - the bare tokens appear as a contiguous run in the device name, if distinctive.
 */
class HeadphoneCatalog(private val models: List<HeadphoneModel>) {

    /** A model with its precomputed matching data. */
    private class Entry(val model: HeadphoneModel, val tokens: List<String>) {
        /** All tokens joined without separator. */
        val full = tokens.joinToString("")
        /** Tokens without the first one. */
        val bare = tokens.drop(1)
        /**
         * For "Abc Pro 2" the bare tokens are [pro, 2], so bareCompact is "pro2". At 4 characters
         * it is not distinctive.
         */
        val bareCompact = bare.joinToString("")

        /**
         * True when the bare name is specific enough to match on its own: at least
         * 5 characters, and either more than one token or a digit in it.
         */
        val bareDistinctive = bareCompact.length >= 5 && (bare.size >= 2 || bareCompact.any(Char::isDigit))
        /** Searchable text: the lowercased name. */
        val haystack = model.name.lowercase()
    }

    /** Built lazily; models whose name yields no tokens are left out. */
    private val entries: List<Entry> by lazy {
        // Tokens are computed once, on the first match or search call.
        models.map { Entry(it, it.name.tokens()) }.filter { it.tokens.isNotEmpty() }
    }

    /** Best matching presets for an output device name, most fitting first. */
    fun match(deviceName: String): List<HeadphoneModel> {
        // Leading "le" tokens are dropped before matching. "LE Foo-200" becomes the query
        // "foo200".
        val queryTokens = deviceName.tokens().dropWhile { it == "le" }
        val query = queryTokens.joinToString("")
        if (query.isEmpty()) return emptyList()

        return entries.mapNotNull { e ->
            val tier = when {
                query == e.full -> 4 // exact full name
                e.bareDistinctive && query == e.bareCompact -> 3
                // This is the contiguous-run extension below, not List.contains of a single
                // element.
                queryTokens.contains(e.tokens) -> 2
                e.bareDistinctive && queryTokens.contains(e.bare) -> 1
                else -> 0
            }
            // Models with no tier are excluded. Ties within a tier are ordered by lowercased name.
            if (tier != 0) tier to e.model else null
        }
            .sortedWith(compareByDescending<Pair<Int, HeadphoneModel>> { it.first }
                .thenBy { it.second.name.lowercase() })
            .map { it.second }
            .take(MAX_MATCHES)
    }

    /**
     * Free-text search for the headphone picker. Every whitespace-separated term has
     * to appear somewhere in the name, substring-wise.
     */
    fun search(query: String, limit: Int = 50): List<HeadphoneModel> {
        // Both the terms and the haystack are lowercase, so search ignores case.
        val terms = query.lowercase().split(SPACES).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        // Results keep catalog order, unlike match, which ranks them.
        return entries.asSequence()
            .filter { e -> terms.none { it !in e.haystack } }
            .map { it.model }
            .take(limit)
            .toList()
    }

    companion object {
        /** Most results [match] returns. */
        const val MAX_MATCHES = 6

        private val EMPTY = HeadphoneCatalog(emptyList())
        private val BRACKETS = Regex("""\([^)]*\)""")
        private val NOT_WORD = Regex("""[^\p{L}\p{N}]+""")
        private val SPACES = Regex("""\s+""")

        /** Comparison tokens: bracketed parts removed, lowercase, split on anything
         * that is not a letter or digit, empty pieces dropped. */
        private fun String.tokens(): List<String> =
            replace(BRACKETS, " ").lowercase().split(NOT_WORD).filter { it.isNotEmpty() }

        /** True if [part] appears as a contiguous run inside [words]. */
        private fun List<String>.contains(part: List<String>): Boolean {
            if (part.isEmpty() || part.size > size) return false
            // [a, b, c] contains [b, c] at i = 1. It does not contain [a, c].
            for (i in 0..size - part.size) if (subList(i, i + part.size) == part) return true
            return false
        }

        /** Parses the tab-separated catalog: name, two text columns, then 11 numbers.
         * Malformed lines are skipped; an all-bad file yields an empty catalog. */
        fun parse(text: String): HeadphoneCatalog {
            val models = text.lineSequence().mapNotNull { line ->
                val cols = line.split('\t')
                // A line needs the name plus two text columns and 11 numbers, which is 14 columns.
                if (cols.size != 14 || cols[0].isBlank()) return@mapNotNull null
                // This return skips the whole line if any of the 11 numbers fails to parse.
                val values = cols.drop(3).map { it.toFloatOrNull() ?: return@mapNotNull null }
                HeadphoneModel(cols[0].trim(), cols[1], cols[2], values[0], values.drop(1))
            }.toList()
            // An empty result reuses the shared EMPTY instance.
            return if (models.isEmpty()) EMPTY else HeadphoneCatalog(models)
        }
    }
}
