/*
 * Wraps an AppModel as a no-argument function that returns its device fingerprint.
 */
package com.ixdetix.desktop

/** Function reference to [AppModel.deviceFingerprint]. */
private class DeviceFingerprintRef(
    private val model: AppModel,
) : () -> String {
    override fun invoke(): String = model.deviceFingerprint()
}
