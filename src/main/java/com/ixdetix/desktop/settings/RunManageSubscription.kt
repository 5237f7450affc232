package com.ixdetix.desktop.settings

import androidx.compose.runtime.MutableState

import com.ixdetix.desktop.AppModel
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import com.ixdetix.license.BillingPortalOutcome

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves Manage Subscription: fetches the billing portal URL on IO, then hands control to the browser.
 */
internal suspend fun runManageSubscription(
    appModel: AppModel,
    client: AccountClient,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null token skips the portal request entirely; the signed-in check below then picks which
    // message to show.
    val token = appModel.currentSessionToken()

    // Without a token there is no portal request; the message then depends on whether the user is signed in.
    val outcome = token?.let { withContext(Dispatchers.IO) { client.billingPortalUrl(it) } }

    // `when` over the sealed interface is exhaustive, so adding a new outcome is a compile error
    // here rather than a message that silently never appears.
    val message = when (outcome) {
        is BillingPortalOutcome.Opened ->
            if (openInBrowser(outcome.url)) {
                // Null clears any earlier status message, since the browser now shows the portal.
                null
            } else {
                t("Could not open your browser. Please try again.")
            }

        BillingPortalOutcome.NoBillingAccount ->
            t(
                "You manage this subscription where you bought it: your device's app store, or the " +
                    "link in your receipt email.",
            )

        null ->
            if (appModel.isSignedIn) {
                t("Could not reach the internet. Nothing has changed, and you can try again.")
            } else {
                t("Sign in on this computer first, then try again.")
            }

        // Same wording as the signed-out branch above, so both paths read identically.
        BillingPortalOutcome.NeedsSignIn -> t("Sign in on this computer first, then try again.")

        BillingPortalOutcome.Offline ->
            t("Could not reach the internet. Nothing has changed, and you can try again.")

        BillingPortalOutcome.ServerUnavailable -> t("Something went wrong at our end. Try again in a moment.")
    }

    // Every outcome, including a successful open, ends here and releases busy so the action can
    // run again.
    status.value = message
    busy.value = false
}
