/*
 * The dialog after a purchase: a thank-you page, then close sheets that ask for a review and an
 * email for the install link until both are done (CheckoutFlow decides the page), and an in-app
 * attach when the payment was made with another address than the one signed in.
 */
/*
 * Records that the dialog was shown by logging a "shown" event with the review and email flags,
 * then calls controller.shown().
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.report.ReviewPageRequest
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import com.ixdetix.license.InstallLinkClient
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.ixdetix.license.InstallLinkController
import com.ixdetix.domain.CheckoutFlow
import kotlinx.coroutines.delay
import com.ixdetix.license.InstallLinkPhase
import com.ixdetix.license.InstallLinkState

private fun postPurchaseDialogShown(
    reviewDone: MutableState<Boolean>,
    emailDone: MutableState<Boolean>,
    controller: InstallLinkController,
) {
    postPurchaseDialogTrack(reviewDone, emailDone, "shown")
    controller.shown()
}

/*
 * Runs one attach attempt and keeps three Compose state flags in step: attaching shows progress,
 * attachFailed shows the outcome, and attachPending is cleared only on success.
 */
/** Attach this machine to the new sub **in-app** (one click). On success the attach is no
 *  longer pending; on failure the failure flag is set. */
private suspend fun postPurchaseDialogAttach(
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

/*
 * Steps the dialog through the close transition and then the maybe-later transition without user
 * input, each after a fixed wait.
 */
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

/*
 * Marks the email step done once the install-link state reaches SENT, so that "email_sent" is
 * logged only once.
 */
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

/*
 * Returns the constant false; it takes no input and changes no state.
 */
private fun postPurchaseDialogFalse(): Boolean {
    return false
}

/*
 * Moves the checkout dialog past its current page. It asks CheckoutFlow.afterDoing for the next
 * page, based on the current page and the review, email and pending-attach flags, and passes that
 * page to postPurchaseDialogGo along with onFinished.
 */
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

private fun postPurchaseDialogPageOf(page: MutableState<CheckoutFlow.Page>): CheckoutFlow.Page = page.value
private fun postPurchaseDialogReviewDoneOf(reviewDone: MutableState<Boolean>): Boolean = reviewDone.value
private fun postPurchaseDialogEmailDoneOf(emailDone: MutableState<Boolean>): Boolean = emailDone.value
private fun postPurchaseDialogAttachPendingOf(attachPending: MutableState<Boolean>): Boolean = attachPending.value
private fun postPurchaseDialogStateOf(state: MutableState<InstallLinkState>): InstallLinkState = state.value
private fun setPostPurchaseDialogAttaching(attaching: MutableState<Boolean>, value: Boolean) { attaching.value = value }
private fun setPostPurchaseDialogAttachFailed(attachFailed: MutableState<Boolean>, value: Boolean) { attachFailed.value = value }
private fun setPostPurchaseDialogAttachPending(attachPending: MutableState<Boolean>, value: Boolean) { attachPending.value = value }
private fun setPostPurchaseDialogEmailDone(emailDone: MutableState<Boolean>, value: Boolean) { emailDone.value = value }

/** One post_purchase event with the two done flags. */
private fun postPurchaseDialogTrack(reviewDone: MutableState<Boolean>, emailDone: MutableState<Boolean>, event: String) {
    Stats.track("post_purchase", mapOf("action" to event, "review_done" to reviewDone.value, "email_done" to emailDone.value))
}

/** Shows [next]; reaching FINISHED ends the dialog. */
private fun postPurchaseDialogGo(
    onFinished: () -> Unit,
    page: MutableState<CheckoutFlow.Page>,
    reviewDone: MutableState<Boolean>,
    emailDone: MutableState<Boolean>,
    next: CheckoutFlow.Page,
) {
    page.value = next
    if (next == CheckoutFlow.Page.FINISHED) {
        postPurchaseDialogTrack(reviewDone, emailDone, "finished")
        onFinished()
    }
}

@Composable
internal fun PostPurchaseDialog(
    onFinished: () -> Unit,
    attach: AttachOffer? = null,
    onAttach: suspend () -> Boolean = { false },
    initialPage: CheckoutFlow.Page = CheckoutFlow.Page.THANK_YOU,
) {
    val scope = rememberCoroutineScope()
    val page = remember { mutableStateOf(initialPage) }
    val reviewDone = remember { mutableStateOf(postPurchaseDialogFalse()) }
    val emailDone = remember { mutableStateOf(postPurchaseDialogFalse()) }
    val attachPending = remember { mutableStateOf(attach != null) }
    val attaching = remember { mutableStateOf(false) }
    val attachFailed = remember { mutableStateOf(false) }
    val state = remember { mutableStateOf(InstallLinkState()) }
    val controller = remember {
        InstallLinkController(
            InstallLinkClient.SOURCE_PURCHASE,
            if (DesktopOs.isLinux) "linux" else "windows",
            L10n.language,
            InstallLinkClient,
            { event, props -> Stats.track(event, props) },
            { state.value = it },
        )
    }
    LaunchedEffect(Unit) {
        postPurchaseDialogShown(reviewDone, emailDone, controller)
        postPurchaseDialogAutoFlow(reviewDone, emailDone, attachPending, onFinished, page)
    }
    // A sent link counts as the email answer and moves the sheet on.
    LaunchedEffect(state.value.phase) {
        if (!postPurchaseDialogEmailDoneOf(emailDone)) {
            postPurchaseDialogEmailSent(state, emailDone, reviewDone)
            if (postPurchaseDialogEmailDoneOf(emailDone)) postPurchaseDialogFinish(page, reviewDone, emailDone, attachPending, onFinished)
        }
    }
    val current = postPurchaseDialogPageOf(page)
    if (current == CheckoutFlow.Page.FINISHED) return
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth().clip(Theme.cardShape).background(Theme.cardBackground).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (current == CheckoutFlow.Page.THANK_YOU) {
                Text(t("Thank you!"), color = Theme.textPrimary, fontSize = 26.sp, fontFamily = FontFamily.Serif)
                Text(t("Premium is yours. Everything in The Long View is open to you now."),
                    color = Theme.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
                if (attach != null && postPurchaseDialogAttachPendingOf(attachPending)) {
                    Text(t("You paid as %1\$s but are signed in as %2\$s.", attach.paidEmail, attach.signedInEmail),
                        color = Theme.textPrimary, fontSize = 14.sp, textAlign = TextAlign.Center)
                    PrimaryButton(
                        text = if (attaching.value) t("Working...") else t("Add this purchase to my account"),
                        enabled = !attaching.value,
                        onClick = { scope.launch { postPurchaseDialogAttach(onAttach, attaching, attachFailed, attachPending) } },
                    )
                    if (attachFailed.value) {
                        Text(t("That did not work. Please try again."), color = Theme.textSecondary, fontSize = 13.sp)
                    }
                }
                PrimaryButton(text = t("Continue"), onClick = {
                    postPurchaseDialogGo(onFinished, page, reviewDone, emailDone,
                        CheckoutFlow.onClose(reviewDone.value, emailDone.value, attachPending.value))
                })
            } else {
                if (current == CheckoutFlow.Page.ASK_REVIEW || current == CheckoutFlow.Page.ASK_BOTH) {
                    Text(t("Would you leave a review? It helps others find The Long View."),
                        color = Theme.textPrimary, fontSize = 15.sp, textAlign = TextAlign.Center)
                    PrimaryButton(text = t("Leave a Review"), onClick = {
                        reviewDone.value = true
                        postPurchaseDialogTrack(reviewDone, emailDone, "review")
                        ReviewPageRequest.request("purchase")
                        postPurchaseDialogFinish(page, reviewDone, emailDone, attachPending, onFinished)
                    })
                }
                if (current == CheckoutFlow.Page.ASK_EMAIL || current == CheckoutFlow.Page.ASK_BOTH) {
                    Text(t("Get the install link and updates by email."),
                        color = Theme.textPrimary, fontSize = 15.sp, textAlign = TextAlign.Center)
                    OutlinedTextField(
                        value = state.value.email,
                        onValueChange = { controller.edit(it) },
                        isError = state.value.invalidShown,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    PrimaryButton(
                        text = if (state.value.showsSendAgain) t("Send again") else t("Get Updates Directly"),
                        enabled = !state.value.sendIsDull,
                        onClick = { scope.launch { sendEmail(controller) } },
                    )
                    if (state.value.showsFailure) {
                        Text(t("That did not send. Please try again."), color = Theme.textSecondary, fontSize = 13.sp)
                    }
                }
                TextLinkButton(t("Go Back"), onClick = {
                    postPurchaseDialogGo(onFinished, page, reviewDone, emailDone, CheckoutFlow.onBack())
                })
            }
            MaybeLaterButton {
                controller.maybeLater()
                postPurchaseDialogGo(onFinished, page, reviewDone, emailDone, CheckoutFlow.onMaybeLater())
            }
        }
    }
}

/**
 * The checkout panel named by THE_LONG_VIEW_CHECKOUT_PANEL (a CheckoutFlow page, e.g. ASK_BOTH),
 * shown for a look at its layout; an unknown name shows nothing.
 */
@Composable
fun DebugCheckoutPanel(name: String) {
    val page = CheckoutFlow.Page.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: return
    var open by remember { mutableStateOf(true) }
    if (open) PostPurchaseDialog(onFinished = { open = false }, initialPage = page)
}
