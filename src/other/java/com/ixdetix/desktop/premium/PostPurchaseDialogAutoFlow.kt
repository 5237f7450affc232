/*
 * Steps the dialog through the close transition and then the maybe-later transition without user
 * input, each after a fixed wait.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState

import com.ixdetix.domain.CheckoutFlow

import kotlinx.coroutines.delay

/** Walks the dialog automatically when the test environment variable is set to "1". */
private suspend fun postPurchaseDialogAutoFlow(
    reviewDone: MutableState<Boolean>,
    emailDone: MutableState<Boolean>,
    attachPending: MutableState<Boolean>,
    onFinished: () -> Unit,
    page: MutableState<CheckoutFlow.Page>,
) {
    // If the variable is unset or has any other value, the function returns at once.
    if (System.getenv("THE_LONG_VIEW_TEST_AUTOFLOW") == "1") {
        // Waits 40 seconds; delay suspends the coroutine instead of blocking its thread.
        delay(40_000)
        // The flags are read only after the wait, so changes made during the delay affect the
        // close transition.
        postPurchaseDialogGo(
            onFinished,
            page,
            reviewDone,
            emailDone,
            CheckoutFlow.onClose(postPurchaseDialogReviewDoneOf(reviewDone), postPurchaseDialogEmailDoneOf(emailDone), postPurchaseDialogAttachPendingOf(attachPending)),
        )
        delay(25_000)
        // After another 25 seconds it applies the maybe-later transition, which depends on none of
        // the flags.
        postPurchaseDialogGo(onFinished, page, reviewDone, emailDone, CheckoutFlow.onMaybeLater())
    }
}
