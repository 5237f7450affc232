/*
 * Holds the account-deletion screen's messages. Each one is a getter, so t is called again on
 * every read rather than once when the object loads.
 */
package com.ixdetix.license

import com.ixdetix.format.i18n.t

/**
 * The copy for the account-deletion screen. Deleting an account cannot be undone, and a
 * subscription keeps running after it, so the warning says so in plain words.
 */
internal object AccountDeletionCopy {

    val CONFIRMATION: String
        get() = t("Deleting your account ends your sign-in and removes your purchase from your other devices. This cannot be undone.")

    /**
     * After deletion, the reader is told the subscription still runs and where to cancel it,
     * because deleting the account does not stop the charges.
     */
    val DELETED_STILL_SUBSCRIBED: String
        get() = t("Your account is deleted. Your subscription is still running. Cancel the subscription where you bought the plan (your device's app store, or the link in your receipt email) to stop being charged.")

    val DELETED: String
        get() = t("Your account is deleted.")

    val NO_SESSION: String
        get() = t("We could not confirm this device. Try again in a moment.")
}
