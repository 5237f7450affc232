package com.ixdetix.domain

/** Expected remaining life at an exact age, by sex. */
data class LifeTableRow(
    val male: Double,
    val female: Double,
    val unstated: Double,
)
