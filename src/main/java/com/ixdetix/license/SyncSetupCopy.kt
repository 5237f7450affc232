/*
 * Supplies the sync setup screen's text, with each string passed through t.
 */
package com.ixdetix.license

import com.ixdetix.format.i18n.t

/**
 * Localized copy for the cross-device sync setup screen.
 */
object SyncSetupCopy {
    /**
     * These are getters, not stored values, so t is called again on every read rather than once.
     */
    val TITLE: String get() = t("Sync across all your devices and platforms")
    val UPGRADE_LINE: String get() = t("Upgrade to bring your days to every device you use.")

    /**
     * A fresh three-item list is built on each read, in step order.
     */
    val STEPS: List<String> get() = listOf(
        t("Install The Long View on your other device."),
        t("Sign in there with the same email, or the same Apple, Google or Microsoft account you use here."),
        t("Your check-ins and purchase come across automatically. If the app asks for your recovery code, enter the code once."),
    )
}
