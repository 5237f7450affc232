package com.ixdetix.format

import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.PluralRules
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class I18nTest {
    @AfterEach
    fun english() = L10n.setLanguage("en")

    @Test
    fun englishTextPluralsAndTheHeroUnit() {
        L10n.setLanguage("en")
        assertEquals("1 day", p("%1\$d days", 1))
        assertEquals("2 days", p("%1\$d days", 2))
        assertEquals("1,234 days", p("%1\$d days", 1234))
        assertEquals("Save 20% now", t("Save 20% now"))
        assertEquals("3 fewer than when you started", t("%1\$d fewer than when you started", 3))
        val hero = Format.hero(1.0)
        assertEquals("1", hero.value)
        assertEquals("year", hero.unit)
        assertEquals("1 year", Format.durationYears(1.0))
        assertEquals("1 cigarette", Format.cigarettes(0.6))
        assertEquals("0 cigarettes", Format.cigarettes(-2.3))
        assertEquals("4:05", L10n.minuteSecondClock(245))
    }

    @Test
    fun otherLanguagesPickTheirCategoryAndDigits() {
        assertEquals("fr", L10n.resolve(Locale.FRANCE))
        assertEquals("zh-Hant", L10n.resolve(Locale.forLanguageTag("zh-TW")))
        assertEquals("pt-BR", L10n.resolve(Locale.forLanguageTag("pt-PT")))
        assertEquals("en", L10n.resolve(Locale.forLanguageTag("fi")))
        // French counts 0 as "one"; Russian 21 is "one" but 11 is "many".
        L10n.setLanguage("fr")
        assertEquals("0 day", p("%1\$d days", 0))
        assertEquals("one", PluralRules.category("ru", 21))
        assertEquals("many", PluralRules.category("ru", 11))
        L10n.setLanguage("ar")
        assertTrue(L10n.isRightToLeft())
        assertEquals("\u0661\u0662", L10n.count(12))
        // The hero value is cut out of the phrase with the same digits.
        val hero = Format.hero(12.5 / 365.25)
        assertEquals("\u0661\u0662", hero.value)
        assertEquals("days", hero.unit)
    }
}
