/*
 * Reads the session token, asks the client to delete the account on the IO dispatcher, then maps
 * each outcome onto the shared notice, confirm flag and wizard step. Without a token no request is
 * sent.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDeleteOutcome
import com.ixdetix.license.AccountDeletionCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the account on the server. Local state is handed to [onDeleted]
 * only after the server confirms the deletion; every other outcome is shown
 * as a notice.
 */
suspend fun runAccountDeletion(
    currentSessionToken: suspend () -> String?,
    onDeleted: () -> Unit,
    deleteNotice: MutableState<String>,
    client: AccountClient,
    isConfirmingDelete: MutableState<Boolean>,
    stepState: MutableState<Step>,
) {
    val token = currentSessionToken()
    // A missing token ends here with the no-session notice; the confirm flag and step are left
    // unchanged.
    if (token == null) {
        deleteNotice.value = AccountDeletionCopy.NO_SESSION
        return
    }
    // The network call runs on Dispatchers.IO; the state writes below happen after it returns to
    // the caller's context.
    val outcome = withContext(Dispatchers.IO) { client.deleteAccount(token) }
    // Only the Deleted branch touches the confirm flag or step; every other outcome just sets the
    // notice.
    when (outcome) {
        is AccountDeleteOutcome.Deleted -> {
            // Confirmed: close the confirm, hand off to onDeleted, then report,
            // noting a subscription that is still active.
            isConfirmingDelete.value = false
            onDeleted()
            // Reset after onDeleted so the wizard restarts from Idle.
            stepState.value = Step.Idle
            deleteNotice.value = if (outcome.subscriptionStillActive) {
                AccountDeletionCopy.DELETED_STILL_SUBSCRIBED
            } else {
                AccountDeletionCopy.DELETED
            }
        }
        AccountDeleteOutcome.NeedsSignIn -> {
            // The session was not accepted; nothing is cleared locally.
            deleteNotice.value = AccountDeletionCopy.NO_SESSION
        }
        is AccountDeleteOutcome.Refused -> deleteNotice.value = outcome.message
        // Offline and unavailable use the shared messages, so the confirm dialog stays open for a
        // retry.
        AccountDeleteOutcome.Offline -> deleteNotice.value = OFFLINE
        AccountDeleteOutcome.ServerUnavailable -> deleteNotice.value = UNAVAILABLE
    }
}
