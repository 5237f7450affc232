package com.ixdetix.format.i18n

import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale

/**
 * The active language. The key of every text is its English form; no translation catalogue ships
 * with the app, so text stays English while numbers, dates and plural categories follow the language.
 */
object L10n {
    /** Language codes the app offers. */
    private val supported = setOf(
        "en", "es", "es-MX", "fr", "de", "it", "pt-BR", "ja", "ko",
        "zh-Hans", "zh-Hant", "nl", "tr", "pl", "sv", "id", "ar", "hi",
        "he", "th", "vi", "ru", "uk", "el", "cs",
    )

    var language: String = "en"
        private set
    var locale: Locale = Locale.ENGLISH
        private set

    /** Arabic shows Eastern-Arabic digits. */
    fun setLanguage(code: String) {
        language = code
        val base = Locale.forLanguageTag(code)
        locale = if (base.language == "ar") Locale.Builder().setLocale(base).setUnicodeLocaleKeyword("nu", "arab").build() else base
    }

    /** The offered language closest to locale; English when none fits. */
    fun resolve(locale: Locale): String {
        val lang = when (locale.language) {
            "iw" -> "he"
            "in" -> "id"
            else -> locale.language
        }
        val code = when (lang) {
            "zh" -> if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
            "pt" -> "pt-BR"
            "es" -> if (locale.country.isEmpty() || locale.country == "ES") "es" else "es-MX"
            else -> lang
        }
        return if (code in supported) code else "en"
    }

    fun count(n: Long): String = NumberFormat.getIntegerInstance(locale).format(n)
    fun count(n: Int): String = count(n.toLong())

    fun dateFormatter(pattern: String): DateTimeFormatter =
        DateTimeFormatter.ofPattern(pattern, locale).withDecimalStyle(DecimalStyle.of(locale))

    fun isRightToLeft(): Boolean = Locale.forLanguageTag(language).language in setOf("ar", "he", "iw")

    /** Seconds as m:ss. */
    fun minuteSecondClock(seconds: Long): String =
        String.format(locale, "%d:%02d", seconds / 60, seconds % 60)
}

/** The text for key (its English form), with args put in by String.format in the active locale. */
fun t(key: String, vararg args: Any?): String =
    if (args.isEmpty()) key else String.format(L10n.locale, key, *args)

/** English singular forms of the plural keys. */
private val englishOne = mapOf(
    "%1\$d cigarettes" to "%1\$d cigarette",
    "%1\$d days ago" to "%1\$d day ago",
    "%1\$d days" to "%1\$d day",
    "%1\$d devices" to "%1\$d device",
    "%1\$d hours ago" to "%1\$d hour ago",
    "%1\$d hours" to "%1\$d hour",
    "%1\$d hrs" to "%1\$d hr",
    "%1\$d minutes ago" to "%1\$d minute ago",
    "%1\$d minutes" to "%1\$d minute",
    "%1\$d months" to "%1\$d month",
    "%1\$d smoke-free days to go" to "%1\$d smoke-free day to go",
    "%1\$d years" to "%1\$d year",
    "That is %1\$d days of your life won back." to "That is %1\$d day of your life won back.",
    "That is %1\$d weeks of your life won back." to "That is %1\$d week of your life won back.",
    "Your account works on up to %1\$d devices." to "Your account works on up to %1\$d device.",
    "and %1\$d months" to "and %1\$d month",
    "in %1\$d smoke-free days" to "in %1\$d smoke-free day",
)

/**
 * The plural phrase for count: the form is chosen by PluralRules for L10n.language, and the number
 * is written by L10n.count, so Format can cut it back out.
 */
fun p(key: String, count: Int): String {
    val form = if (PluralRules.category(L10n.language, count.toLong()) == "one") englishOne[key] ?: key else key
    return form.replace("%1\$d", L10n.count(count))
}
