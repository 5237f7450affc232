/*
 * Renders the app's update status as a card and as a popup offering a ready update, both driven by
 * the state held in an UpdateOffer. Each composable reads offer.state when composed and branches
 * on UpdateUiState. Buttons call back into offer (startAskedCheck, install, onCheckingShown) or
 * set isDialogDismissed. The dialog appears only in the Ready state until it is dismissed. check
 * runs UpdateService.prepare and maps its outcome to a UI state, depending on whether the user
 * asked for the check.
 */
package com.ixdetix.desktop.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Card showing the installed version and the current update state, with
 * actions to check for updates or install a ready one.
 */
@Composable
fun UpdateSection(offer: UpdateOffer) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader(t("This version"))
            // Falls back to the unknown-version text when InstalledVersion.current is null.
            Text(
                InstalledVersion.current?.let { v ->
                    t("Version %1\$s", v)
                } ?: t("Version unknown"),
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
            when (val state = offer.state) {
                // Idle and Quiet render the same way, so a background check that found nothing or
                // failed leaves the card showing the plain check link.
                UpdateUiState.Idle, UpdateUiState.Quiet -> {
                    TextLinkButton(
                        text = t("Check for updates"),
                        onClick = { offer.startAskedCheck() },
                        tag = "check_for_updates",
                    )
                }
                UpdateUiState.Checking -> {
                    Text(
                        t("Checking…"),
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                    // LaunchedEffect keyed on Unit runs once each time this branch enters
                    // composition, not on every recomposition, so offer is notified once per
                    // appearance of the checking text.
                    LaunchedEffect(Unit) { offer.onCheckingShown() }
                }
                UpdateUiState.UpToDate -> {
                    Text(
                        t("This is the newest version."),
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                UpdateUiState.CouldNotCheck -> {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Only a check the user asked for reaches this state; an unasked failure
                        // becomes Quiet instead.
                        Text(
                            t("Could not check just now. The app tries again the next time you open the app."),
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                        // Retry goes through the same startAskedCheck as the first check, so a
                        // second failure shows this message again rather than turning quiet.
                        TextLinkButton(
                            text = t("Try again"),
                            onClick = { offer.startAskedCheck() },
                            tag = "check_for_updates_retry",
                        )
                    }
                }
                is UpdateUiState.Ready -> {
                    Text(
                        t("Version %1\$s is ready to install.", state.ready.version),
                        color = Theme.textPrimary,
                        fontSize = 13.sp,
                    )
                    // Notes are chosen for the current L10n language; blank notes are skipped so
                    // no empty text block is added.
                    val notes = state.ready.release.notesIn(L10n.language)
                    if (notes.isNotBlank()) {
                        Text(
                            notes,
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    Text(
                        t("The app will close during the update, then open again."),
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                    // The click passes the Ready value captured from the state at composition, so
                    // the install targets the release currently described on the card.
                    PrimaryButton(
                        text = t("Install now"),
                        tag = "install_now",
                        onClick = { offer.install(state.ready) },
                    )
                }
            }
        }
    }
}

/**
 * Dialog offering a ready update. Shows nothing when no update is ready
 * or once the dialog has been dismissed.
 */
@Composable
fun UpdateOfferDialog(offer: UpdateOffer) {
    val state = offer.state
    // as? yields null for every state except Ready, so the dialog renders nothing in all other
    // states.
    val ready = (state as? UpdateUiState.Ready)?.ready ?: return
    // The dismissal flag is checked only after readiness, so once it is set the dialog stays
    // hidden while the state stays Ready. The card's own install button remains available.
    if (offer.isDialogDismissed) return
    // Clicking outside the dialog and pressing Not now both set the same flag; neither changes the
    // update state.
    AlertDialog(
        onDismissRequest = { offer.isDialogDismissed = true },
        confirmButton = {
            PrimaryButton(
                text = t("Install now"),
                tag = "install_now",
                onClick = { offer.install(ready) },
            )
        },
        dismissButton = {
            TextLinkButton(
                text = t("Not now"),
                onClick = { offer.isDialogDismissed = true },
                tag = "not_now",
            )
        },
        title = {
            Text(
                t("Version %1\$s is ready to install", ready.version),
                color = Theme.textPrimary,
                fontSize = 20.sp,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val notes = ready.release.notesIn(L10n.language)
                if (notes.isNotBlank()) {
                    Text(
                        notes,
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                Text(
                    t("The app will close during the update, then open again."),
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                )
            }
        },
        containerColor = Theme.background,
    )
}

/**
 * For example, wasAsked=false with an UpToDate outcome gives Quiet, while wasAsked=true with
 * Unavailable gives CouldNotCheck.
 */
internal suspend fun check(service: UpdateService, wasAsked: Boolean): UpdateUiState {
    // Runs prepare() on the IO dispatcher; results the user did not ask
    // for are reported as Quiet.
    val outcome = withContext(Dispatchers.IO) { service.prepare() }
    return when (outcome) {
        is UpdateService.Outcome.Ready -> UpdateUiState.Ready(outcome)
        UpdateService.Outcome.UpToDate ->
            if (wasAsked) UpdateUiState.UpToDate else UpdateUiState.Quiet
        is UpdateService.Outcome.Unavailable -> {
            // The detail is printed to standard output whether or not the check was asked for, so
            // a quiet failure still leaves a trace.
            println("update: ${outcome.detail}")
            if (wasAsked) UpdateUiState.CouldNotCheck else UpdateUiState.Quiet
        }
    }
}
