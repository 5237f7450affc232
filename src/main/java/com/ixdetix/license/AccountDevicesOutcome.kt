package com.ixdetix.license

/** Result of reading the signed-in account's device list. */
sealed interface AccountDevicesOutcome {
    /**
     * [limit] is the device limit, kept beside the list as returned.
     */
    data class Loaded(val devices: List<AccountDevice>, val limit: Int) : AccountDevicesOutcome
    /** Not signed in, or the session was rejected. */
    data object NeedsSignIn : AccountDevicesOutcome
    data object Offline : AccountDevicesOutcome
    data object ServerUnavailable : AccountDevicesOutcome
}
