/*
 * Runs one attach attempt and keeps three Compose state flags in step: attaching shows progress,
 * attachFailed shows the outcome, and attachPending is cleared only on success.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState

/** Attach this machine to the new sub **in-app** (one click). On success the attach is no
 *  longer pending; on failure the failure flag is set. */
private suspend fun postPurchaseDialogAttachA(
    onAttach: suspend () -> Boolean,
    attaching: MutableState<Boolean>,
    attachFailed: MutableState<Boolean>,
    attachPending: MutableState<Boolean>,
) {
    setPostPurchaseDialogAttaching(attaching, true)
    // Clears any earlier failure so that a new attempt starts with no error shown.
    setPostPurchaseDialogAttachFailed(attachFailed, false)
    val attached = onAttach()
    if (attached) setPostPurchaseDialogAttachPending(attachPending, false) else setPostPurchaseDialogAttachFailed(attachFailed, true)
    // This runs only after onAttach returns, so attaching goes back to false on both success and
    // failure.
    setPostPurchaseDialogAttaching(attaching, false)
}
