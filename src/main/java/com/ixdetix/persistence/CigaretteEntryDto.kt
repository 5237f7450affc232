/*
 * Serializable data holder for a Long and a String, encodable with kotlinx.serialization.
 */
package com.ixdetix.persistence

import kotlinx.serialization.Serializable

@Serializable
data class CigaretteEntryDto(val t: Long, val s: String)
