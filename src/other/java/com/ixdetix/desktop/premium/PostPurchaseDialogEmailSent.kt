/*
 * Marks the email step done once the install-link state reaches SENT, so that "email_sent" is
 * logged only once.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState

import com.ixdetix.license.InstallLinkPhase
import com.ixdetix.license.InstallLinkState

private fun postPurchaseDialogEmailSent(
    state: MutableState<InstallLinkState>,
    emailDone: MutableState<Boolean>,
    reviewDone: MutableState<Boolean>,
) {
    // The emailDone check makes repeat calls do nothing while the phase stays SENT, so no
    // duplicate event is logged.
    if (postPurchaseDialogStateOf(state).phase == InstallLinkPhase.SENT && !postPurchaseDialogEmailDoneOf(emailDone)) {
        // The flag is set before tracking, so the emailDone state handed to the tracker is already
        // true.
        setPostPurchaseDialogEmailDone(emailDone, true)
        postPurchaseDialogTrack(reviewDone, emailDone, "email_sent")
    }
}
