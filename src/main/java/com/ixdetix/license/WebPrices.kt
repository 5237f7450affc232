package com.ixdetix.license

import java.math.BigDecimal

/**
 * The web plan prices in one [currency]: monthly, annual, the current annual price
 * ([annualNow]) and lifetime.
 */
data class WebPrices(
    val currency: String,
    val zeroDecimal: Boolean,
    val monthly: BigDecimal,
    val annual: BigDecimal,
    val annualNow: BigDecimal,
    val lifetime: BigDecimal,
)
