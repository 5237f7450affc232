/*
 * Records that the dialog was shown by logging a "shown" event with the review and email flags,
 * then calls controller.shown().
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState

import com.ixdetix.license.InstallLinkController

private fun postPurchaseDialogShown(
    reviewDone: MutableState<Boolean>,
    emailDone: MutableState<Boolean>,
    controller: InstallLinkController,
) {
    postPurchaseDialogTrack(reviewDone, emailDone, "shown")
    controller.shown()
}
