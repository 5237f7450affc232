/*
 * Defines the kotlinx.serialization shape of one synced entry, nested in an object so the wire
 * type is referred to as SyncWire.Entry.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable

/**
 * Serializable wire types used for sync.
 */
object SyncWire {

    /**
     * Every property has a default, so a payload missing any key still decodes. The nullable
     * fields default to null rather than zero, so an absent value stays distinct from a recorded
     * zero.
     */
    @Serializable
    data class Entry(
        val cigarettesSmoked: Double = 0.0,
        val isLogged: Boolean = false,
        val isCheckedIn: Boolean? = null,
        val loggedAt: Long? = null,
        val pouches: Double? = null,
        val vapes: Double? = null,
        val replacements: Map<String, Double>? = null,
        val cravings: Int? = null,
        val triggers: Map<String, Int>? = null,
        val cigaretteTimes: List<TimedCigarette>? = null,
        val pouchTimes: List<TimedCigarette>? = null,
        val vapeTimes: List<TimedCigarette>? = null,
        val cravingTimes: List<Long>? = null
    )
}
