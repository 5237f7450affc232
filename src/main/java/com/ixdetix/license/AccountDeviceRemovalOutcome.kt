package com.ixdetix.license

/**
 * Result of removing a device from the account. [Removed] carries the device list
 * and limit returned with the removal.
 */
sealed interface AccountDeviceRemovalOutcome {
    /** Removed. [devices] is the list as returned; [limit] is the device limit. */
    data class Removed(val devices: List<AccountDevice>, val limit: Int) : AccountDeviceRemovalOutcome

    /** The device to remove was not found. */
    data object NotFound : AccountDeviceRemovalOutcome

    /**
     * Like NotFound and the two below, this carries no message; only Refused has text to show.
     */
    data object NeedsSignIn : AccountDeviceRemovalOutcome
    data class Refused(val message: String) : AccountDeviceRemovalOutcome
    data object Offline : AccountDeviceRemovalOutcome
    data object ServerUnavailable : AccountDeviceRemovalOutcome
}
