/*
 * Makes one attach attempt and reflects its progress and result in the attaching, attachFailed and
 * attachPending state flags.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState

/** Attach this machine to the new sub **in-app** (one click). On success the attach is no
 *  longer pending; on failure the failure flag is set. */
private suspend fun postPurchaseDialogAttachB(
    onAttach: suspend () -> Boolean,
    attaching: MutableState<Boolean>,
    attachFailed: MutableState<Boolean>,
    attachPending: MutableState<Boolean>,
) {
    // Set before the call so the UI can show the attempt as in progress.
    setPostPurchaseDialogAttaching(attaching, true)
    // Resets the failure flag so an earlier failed attempt is not shown during this one.
    setPostPurchaseDialogAttachFailed(attachFailed, false)
    val attached = onAttach()
    if (attached) setPostPurchaseDialogAttachPending(attachPending, false) else setPostPurchaseDialogAttachFailed(attachFailed, true)
    // Reached after either outcome, which leaves attaching false once onAttach returns.
    setPostPurchaseDialogAttaching(attaching, false)
}
