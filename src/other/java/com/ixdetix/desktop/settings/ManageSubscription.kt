/*
 * Asks the account service for a billing portal link and turns every outcome into the status
 * message shown to the user, where null means there is nothing to report. The network call runs on
 * Dispatchers.IO, and only when a session token exists. Once status is written, busy is set back
 * to false.
 */
package com.ixdetix.desktop.settings

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.AppModel
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import com.ixdetix.license.BillingPortalOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun manageSubscription(
    appModel: AppModel,
    client: AccountClient,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val token = appModel.currentSessionToken()
    // A missing token skips the call entirely and leaves outcome null, which the final branch
    // handles.
    val outcome = if (token == null) null else withContext(Dispatchers.IO) {
        client.billingPortal(token)
    }
    status.value =
        when (outcome) {
            is BillingPortalOutcome.Opened ->
                if (openInBrowser(outcome.url)) {
                    null
                } else {
                    t("Could not open your browser. Please try again.")
                }
            BillingPortalOutcome.NoBillingAccount -> t(
                "You manage this subscription where you bought the plan: your device\u2019s app store, or the link in your receipt email.",
            )
            BillingPortalOutcome.NeedsSignIn -> t("Sign in on this computer first, then try again.")
            BillingPortalOutcome.Offline -> t("Could not reach the internet. Nothing has changed, and you can try again.")
            BillingPortalOutcome.ServerUnavailable -> t("Something went wrong at our end. Try again in a moment.")
            // No session token: ask to sign in when nobody is signed in, otherwise report the
            // connection failure.
            null -> if (appModel.isSignedIn()) {
                t("Could not reach the internet. Nothing has changed, and you can try again.")
            } else {
                t("Sign in on this computer first, then try again.")
            }
        }
    // Runs after status is assigned, so the message is in place before busy drops.
    busy.value = false
}
