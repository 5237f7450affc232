package com.ixdetix.domain

/**
 * A lifetime health marker on the roadmap. [id] is stable for persistence;
 * [smokeFreeDaysRequired] is how many *total* smoke-free days have to accumulate
 * before it counts as reached.
 */
data class HealthMilestone(
    val id: String,
    val smokeFreeDaysRequired: Int,
    val title: String,
    val detail: String,
)
