/*
 * Maps a language tag and a count to a plural category by matching the tag's primary subtag
 * against fixed per-language rules; unlisted languages get "one" for exactly 1, else "other".
 */
package com.ixdetix.format.i18n

/**
 * Plural category of a count in the given language. Only the categories a language actually uses are returned.
 */
object PluralRules {
    fun category(language: String, n: Long): String {
        // Rules use the magnitude, so -1 and 1 share a category.
        val nn = if (n < 0) -n else n
        // "pt-BR" becomes "pt"; matching is case-sensitive, so "PT" takes the default rule.
        val lang = language.substringBefore('-')
        return when (lang) {
            "fr", "pt" -> if (nn == 0L || nn == 1L) "one" else "other"
            "ar" -> when {
                nn == 0L -> "zero"
                nn == 1L -> "one"
                nn == 2L -> "two"
                // Checked after 0–2, so 103 has remainder 3 and gives "few".
                nn % 100L in 3L..10L -> "few"
                nn % 100L in 11L..99L -> "many"
                else -> "other"
            }
            "ru", "uk" -> {
                val mod10 = nn % 10
                val mod100 = nn % 100
                when {
                    // 21 gives "one", but 11 gives "many" because its remainder mod 100 is 11.
                    mod10 == 1L && mod100 != 11L -> "one"
                    mod10 in 2L..4L && mod100 !in 12L..14L -> "few"
                    else -> "many"
                }
            }
            "pl" -> when {
                nn == 1L -> "one"
                nn % 10 in 2L..4L && nn % 100 !in 12L..14L -> "few"
                else -> "many"
            }
            "cs" -> when {
                nn == 1L -> "one"
                // Uses the whole count, not a remainder, so 22 gives "other".
                nn in 2L..4L -> "few"
                else -> "other"
            }
            "ja", "ko", "zh", "th", "vi", "id" -> "other"
            "hi" -> if (nn == 0L || nn == 1L) "one" else "other"
            "he", "iw" -> when (nn) {
                1L -> "one"
                2L -> "two"
                else -> "other"
            }
            else -> if (nn == 1L) "one" else "other"
        }
    }
}
