/*
 * Describes a sync payload as one kotlinx-serializable envelope that carries device metadata
 * alongside profile, ledger, settings, plan and photo data.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable

object SyncWire {

    /**
     * Only version has no default, so decoding fails without it, while any other absent field
     * takes its default.
     */
    @Serializable
    data class Envelope(
        val version: Int,
        val deviceId: String = "",
        val updatedAt: Long = 0L,
        val profile: Profile? = null,
        val ledger: Map<String, Entry> = emptyMap(),
        val settings: Settings = Settings(),
        val trackingStartDay: String? = null,
        val quitPlan: Plan? = null,
        val hasGraduated: Boolean = false,
        val photoHash: String? = null,
        val photoUpdatedAt: Long? = null,
        val reasonCaption: String? = null,
        val profileName: String? = null,
        val profileNameUpdatedAt: Long? = null,
    )

}
