package com.ixdetix.desktop.update

/**
 * What the updater concluded from a manifest.
 */
sealed interface UpdateDecision {
    /** No newer release is available. */
    data object UpToDate : UpdateDecision

    /** A newer release, together with its parsed version. */
    data class Available(val release: Release, val version: AppVersion) : UpdateDecision

    /** The manifest could not be used; [reason] says why. */
    data class Unusable(val reason: String) : UpdateDecision
}
