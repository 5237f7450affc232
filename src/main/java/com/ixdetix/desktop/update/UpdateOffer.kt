/*
 * Holds the update offer as Compose state shared by two checks. The quiet check runs only from
 * Idle. The asked check takes two calls: startAskedCheck sets Checking at once, and then the
 * suspending onCheckingShown replaces it with the result. install gives a Ready outcome to the
 * service and exits the process if it is applied; otherwise the state drops to Quiet.
 */
package com.ixdetix.desktop.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.system.exitProcess

/**
 * The desktop update offer's state, shared by the quiet check and the manual check
 * so both read the same truth.
 */
class UpdateOffer(private val service: UpdateService = UpdateService.forThisMachine()) {

    var state: UpdateUiState by mutableStateOf(UpdateUiState.Idle)
        private set

    /** Whether the Ready dialog has been dismissed. */
    var isDialogDismissed by mutableStateOf(false)

    /** The Ready dialog shows unless it has been dismissed. */
    val isShowing: Boolean
        get() = state is UpdateUiState.Ready && !isDialogDismissed

    /** The quiet check: runs only from Idle, so it can be called again freely. */
    suspend fun checkQuietly() {
        // Once the first quiet check leaves Idle, later calls do nothing. It passes wasAsked
        // as false, while the asked check passes true.
        if (state == UpdateUiState.Idle) state = check(service, wasAsked = false)
    }

    /** Enter "checking" synchronously at the moment of the press. */
    fun startAskedCheck() {
        state = UpdateUiState.Checking
    }

    /** The asked check: always runs, whatever the current state. */
    suspend fun onCheckingShown() {
        state = check(service, wasAsked = true)
    }

    /** Apply a Ready offer; if the service applies it, the app exits. */
    fun install(ready: UpdateService.Outcome.Ready) {
        // On success exitProcess never returns, so the Quiet line below runs only when apply
        // returns false.
        if (service.apply(ready)) {
            exitProcess(0)
        }
        // Not applied: fall back to quiet.
        state = UpdateUiState.Quiet
    }
}
