@file:JvmName("ForecastKt")

package com.ixdetix.domain

/** Recoverable years at today's quit age. */
fun ForecastCalculator.lifetimeGoalYears(profile: SmokerProfile): Double =
    forecast(profile).recoverableYears
