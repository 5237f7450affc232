package com.ixdetix.domain

/** A computed body of forecast numbers. */
data class Forecast(
    val baselineLifeExpectancy: Double,
    val lossYears: Double,
    val recoveredYears: Double,
    val forecastAge: Double,
    val recoverableYears: Double,
)
