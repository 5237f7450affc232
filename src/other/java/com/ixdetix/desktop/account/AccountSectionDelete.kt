package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDeleteOutcome
import com.ixdetix.license.AccountDeletionCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes this account in-app. Without a session token it only shows the
 * sign-in-first notice instead of calling the server. Otherwise the outcome
 * is shown: deleted (clear the confirmation, drop the session, go back to the
 * idle step and say whether a subscription is still active) / needs sign-in /
 * refused / offline / unavailable.
 */
internal suspend fun accountSectionDelete(
    currentSessionToken: suspend () -> String?,
    onDeleted: () -> Unit,
    deleteNotice: MutableState<String>,
    client: AccountClient,
    isConfirmingDelete: MutableState<Boolean>,
    step: MutableState<Step>,
) {
    val token = currentSessionToken()
    // A missing token stops here without a server call; the confirmation flag and the step stay as
    // they are.
    if (token == null) {
        deleteNotice.value = AccountDeletionCopy.NO_SESSION
        return
    }
    val outcome = withContext(Dispatchers.IO) { client.deleteAccount(token) }
    when (outcome) {
        is AccountDeleteOutcome.Deleted -> {
            isConfirmingDelete.value = false
            // The session is dropped before the step goes back to Idle.
            onDeleted()
            step.value = Step.Idle
            deleteNotice.value =
                if (outcome.subscriptionStillActive) {
                    AccountDeletionCopy.DELETED_STILL_SUBSCRIBED
                } else {
                    AccountDeletionCopy.DELETED
                }
        }
        // A server-side missing session gets the same notice as a missing local token.
        AccountDeleteOutcome.NeedsSignIn ->
            deleteNotice.value = AccountDeletionCopy.NO_SESSION
        is AccountDeleteOutcome.Refused ->
            deleteNotice.value = outcome.message
        // These failures leave the confirmation open and the step unchanged, so the deletion can
        // be retried.
        AccountDeleteOutcome.Offline ->
            deleteNotice.value = OFFLINE
        AccountDeleteOutcome.ServerUnavailable ->
            deleteNotice.value = UNAVAILABLE
    }
}
