/*
 * Moves the checkout dialog past its current page. It asks CheckoutFlow.afterDoing for the next
 * page, based on the current page and the review, email and pending-attach flags, and passes that
 * page to postPurchaseDialogGo along with onFinished.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState

import com.ixdetix.domain.CheckoutFlow

private fun postPurchaseDialogFinish(
    page: MutableState<CheckoutFlow.Page>,
    reviewDone: MutableState<Boolean>,
    emailDone: MutableState<Boolean>,
    attachPending: MutableState<Boolean>,
    onFinished: () -> Unit,
) {
    // On THANK_YOU or FINISHED nothing happens, so a finish on those pages never changes the page.
    if (postPurchaseDialogPageOf(page) != CheckoutFlow.Page.THANK_YOU && postPurchaseDialogPageOf(page) != CheckoutFlow.Page.FINISHED) {
        postPurchaseDialogGo(
            onFinished, page, reviewDone, emailDone,
            CheckoutFlow.afterDoing(
                postPurchaseDialogPageOf(page),
                postPurchaseDialogReviewDoneOf(reviewDone),
                postPurchaseDialogEmailDoneOf(emailDone),
                postPurchaseDialogAttachPendingOf(attachPending),
            ),
        )
    }
}
