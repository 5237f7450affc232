/*
 * Defines the serialized shape of a sync payload, which kotlinx.serialization encodes and decodes
 * as one device's synced state.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable

/**
 * Acts only as a namespace, so the type is referenced as SyncWire.Envelope; because version has no
 * default, decoding a payload that omits it fails instead of falling back.
 */
object SyncWire {

    // Wire payload for a sync: every field except version may be missing and falls back to its default.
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
