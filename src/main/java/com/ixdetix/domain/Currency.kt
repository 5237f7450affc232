package com.ixdetix.domain

import java.util.Locale

data class CurrencyInfo(val code: String, val name: String, val symbol: String)

/** The currencies offered, on java.util.Currency. */
object Currency {
    val common: List<CurrencyInfo> by lazy {
        java.util.Currency.getAvailableCurrencies().mapNotNull { info(it.currencyCode) }.sortedBy { it.name }
    }

    fun info(code: String): CurrencyInfo? {
        val c = runCatching { java.util.Currency.getInstance(code.uppercase()) }.getOrNull() ?: return null
        if (c.defaultFractionDigits < 0) return null
        return CurrencyInfo(c.currencyCode, c.getDisplayName(Locale.ENGLISH), c.getSymbol(Locale.ENGLISH))
    }

    /** The currency of a region; US dollars for no or an unknown region. */
    fun defaultCode(regionCode: String?): String =
        regionCode?.let { runCatching { java.util.Currency.getInstance(Locale("", it.uppercase()))?.currencyCode }.getOrNull() }
            ?: "USD"

    /** The upper-case code, or null for blank or unknown text. */
    fun normalized(code: String?): String? = code?.trim()?.takeIf { it.isNotEmpty() }?.let { info(it)?.code }
}
