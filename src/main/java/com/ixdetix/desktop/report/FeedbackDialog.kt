/*
 * Renders a feedback form in a dialog, records how the dialog was opened and closed, and sends the
 * text, an optional reply email and an optional screenshot as a report. FeedbackDialogHost shows
 * the dialog only while DesktopFeedbackRequest is pending and clears the request on dismissal.
 * FeedbackDialog keeps all form state in remembered state, so the form resets each time the dialog
 * re-enters composition. Every exit goes through close, which logs a flow event, tells
 * FeedbackPrompt how the dialog ended and then calls onDismiss. Sending runs off the main thread
 * and then either switches the dialog to a thank-you view or shows a retry notice.
 */
package com.ixdetix.desktop.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.image.DesktopImageNormalizationResult
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.format.i18n.t
import com.ixdetix.license.ProblemReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** Shows the feedback dialog while a feedback request is pending. */
@Composable
fun FeedbackDialogHost() {
    // Returning early removes the dialog from composition, which discards its remembered form
    // state, so a later request always opens an empty form.
    if (!DesktopFeedbackRequest.isPending) return
    // The screen label falls back to FeedbackPrompt.currentScreen when the request carries none.
    // Clearing the request on dismiss is what makes the early return above take effect.
    FeedbackDialog(
        stage = DesktopFeedbackRequest.stage,
        before = DesktopFeedbackRequest.before ?: FeedbackPrompt.currentScreen,
        fromPush = DesktopFeedbackRequest.fromPush,
        onDismiss = { DesktopFeedbackRequest.clear() },
    )
}

/**
 * A null stage marks the dialog as opened from settings: source and after both become "settings",
 * no shown-record is made and ask stays 0. With a non-null stage, source is "push" if fromPush is
 * set and "prompt" otherwise, while after takes before or "other". For example, stage "x", before
 * null and fromPush false give source "prompt" and after "other".
 */
@Composable
fun FeedbackDialog(
    stage: String?,
    before: String? = null,
    fromPush: Boolean = false,
    onDismiss: () -> Unit,
    /** Sends the report; returns whether it was sent. */
    send: (ProblemReport) -> Boolean = ::sendFeedback,
) {
    // Coroutines launched from this scope are tied to the dialog and are cancelled when it leaves
    // composition.
    val scope = rememberCoroutineScope()
    val description = remember { mutableStateOf("") }
    val replyEmail = remember { mutableStateOf("") }
    val screenshot = remember { mutableStateOf<ByteArray?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val source = if (stage == null) "settings" else if (fromPush) "push" else "prompt"
    val after = if (stage == null) "settings" else (before ?: "other")
    val ask = remember { mutableStateOf(0) } // unknown until the shown-record returns

    // Every flow event carries the same source, after and stage tags. The ask value is read when
    // each event fires, so events after the shown-record see the value it returned. The email flag
    // is sent as the string "yes" or "no".
    val trackFlow = { action: String, withEmail: Boolean ->
        Stats.track(
            "feedback_flow",
            mapOf("action" to action, "source" to source, "after" to after,
                "with_email" to (if (withEmail) "yes" else "no"), "stage" to (stage ?: "none"),
                "ask" to ask.value),
        )
    }
    // This is the single exit path for dismiss, the Close button and No thanks. Once a report has
    // been sent, any exit is logged as thanks_closed and finished as SENT, even if it came from a
    // dismiss. Otherwise noThanks selects declined and NO_THANKS, and any other exit selects
    // dismissed and DISMISSED.
    fun close(noThanks: Boolean = false) {
        if (sent.value) trackFlow("thanks_closed", replyEmail.value.isNotEmpty())
        else if (noThanks) trackFlow("declined", false)
        else trackFlow("dismissed", false)
        FeedbackPrompt.finish(
            stage,
            when {
                sent.value -> FeedbackPrompt.Exit.SENT
                noThanks -> FeedbackPrompt.Exit.NO_THANKS
                else -> FeedbackPrompt.Exit.DISMISSED
            },
        )
        onDismiss()
    }
    LaunchedEffect(Unit) {
        // Runs once when the dialog first composes. The shown event is tracked after recordShown
        // returns, so it carries the recorded ask value rather than the initial 0; settings-opened
        // dialogs keep 0.
        if (stage != null) ask.value = FeedbackPrompt.recordShown(stage)
        trackFlow("shown", false)
    }

    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Theme.textPrimary,
        unfocusedTextColor = Theme.textPrimary,
        focusedBorderColor = Theme.accent,
        unfocusedBorderColor = Theme.divider,
        cursorColor = Theme.accent,
        focusedContainerColor = Theme.cardBackground,
        unfocusedContainerColor = Theme.cardBackground,
    )

    // Clicking outside the dialog or pressing the dismiss key goes through close() without
    // noThanks. confirmButton is empty because every action button sits inside the text slot.
    AlertDialog(
        onDismissRequest = { close() },
        title = {
            Text(if (sent.value) t("Thank you") else t("Please share your feedback"), color = Theme.textPrimary)
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // After a successful send, the thank-you view replaces the whole form. The typed
                // text and screenshot stay in state but are no longer shown.
                if (sent.value) {
                    Text(
                        t(
                            "Thank you for your feedback. I read every message, and if you included " +
                                "your email, I\u2019ll respond to you personally.",
                        ),
                        color = Theme.textPrimary,
                        fontSize = 14.sp,
                    )
                    LeeSignOff(t("Cheers -Sam"))
                    PrimaryButton(t("Close")) { Stats.tap("feedback", "close"); close() }
                } else {
                    Text(
                        t("Hi- Sam here! I\u2019m the creator of The Long View."),
                        color = Theme.textPrimary,
                        fontSize = 14.sp,
                    )
                    Text(
                        t(
                            "Is something too complicated about The Long View? Any feature requests or " +
                                "feedback you\u2019d like to share?",
                        ),
                        color = Theme.textPrimary,
                        fontSize = 14.sp,
                    )
                    Text(
                        t(
                            "Please drop your feedback into the box below, and if you add your email " +
                                "address, I\u2019ll respond to you personally.",
                        ),
                        color = Theme.textPrimary,
                        fontSize = 14.sp,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight makes the text take the remaining width, which keeps the
                        // photo at the right edge of the row.
                        Text(
                            t("Thank you for your help. Cheers -Sam"),
                            color = Theme.textPrimary,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f),
                        )
                        LeePhoto()
                    }
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { description.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 130.dp),
                        label = { Text(t("Your feedback")) },
                        shape = Theme.controlShape,
                        colors = colors,
                    )
                    // Optional screenshot.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            onClick = {
                                Stats.tap("feedback", "add_screenshot")
                                scope.launch(Dispatchers.IO) {
                                    // Picking and normalizing run on the IO dispatcher, and the
                                    // result is applied on Main so that state writes happen on the
                                    // UI thread. A picked image replaces any earlier one and
                                    // clears the notice. A failed pick keeps the current
                                    // screenshot and shows the picker's message instead.
                                    val picked = PhotoPicker.pickAndNormalize()
                                    withContext(Dispatchers.Main) {
                                        if (picked is DesktopImageNormalizationResult.Success) notice.value = null
                                        feedbackPickResult(picked, screenshot, notice)
                                    }
                                }
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) { Text(t("+ Add a screenshot")) }
                        screenshot.value?.let { bytes ->
                            val bitmap = remember(bytes) {
                                runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
                            }
                            if (bitmap != null) {
                                Image(
                                    bitmap,
                                    contentDescription = t("The screenshot you added"),
                                    modifier = Modifier.size(44.dp).clip(Theme.controlShape),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            // Clearing the screenshot removes both the thumbnail and the
                            // attachment. The cached decode is dropped along with it because it
                            // was keyed on those bytes.
                            IconButton(onClick = { Stats.tap("feedback", "remove_screenshot"); screenshot.value = null }, modifier = Modifier.size(28.dp)) {
                                Text("\u00d7")
                            }
                        }
                    }
                    OutlinedTextField(
                        value = replyEmail.value,
                        onValueChange = { replyEmail.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(t("Your email (optional)")) },
                        shape = Theme.controlShape,
                        singleLine = true,
                        colors = colors,
                    )
                    notice.value?.let { Text(it, color = Theme.textPrimary, fontSize = 13.sp) }
                    // Enabled only while no send is running and the feedback contains a
                    // non-whitespace character, so an entry made only of spaces cannot be sent.
                    PrimaryButton(t("Message Sam"), enabled = !sending.value && description.value.isNotBlank()) {
                        Stats.tap("feedback", "message_sam")
                        val email = replyEmail.value.trim()
                        if (email.isNotEmpty() &&
                            !email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
                        ) {
                            notice.value = t("Please enter a valid email address.")
                            return@PrimaryButton
                        }
                        // The trimmed address is written back so the field shows exactly the
                        // address that will be sent.
                        replyEmail.value = email
                        // Setting sending before the launch disables the button, so a second
                        // report cannot start while this one is in flight. It is reset after
                        // either outcome.
                        sending.value = true
                        notice.value = null
                        scope.launch {
                            // The report reads the description and screenshot when the coroutine
                            // runs. A null screenshot means no image is attached, and the email is
                            // the trimmed value, which may be empty.
                            val report = ProblemReport(
                                kind = "feedback",
                                platform = DesktopReports.reportPlatform,
                                appVersion = DesktopReports.appVersion,
                                device = DesktopReports.device,
                                message = description.value.trim(),
                                replyEmail = email,
                                screenshot = screenshot.value,
                            )
                            val ok = withContext(Dispatchers.IO) { send(report) }
                            // On success the prompt is finished as SENT right away, and close()
                            // also finishes with SENT when the thank-you view is later closed. On
                            // failure the inputs are kept so the user can try again.
                            if (ok) {
                                trackFlow("sent", email.isNotEmpty()); sent.value = true
                                FeedbackPrompt.finish(stage, FeedbackPrompt.Exit.SENT)
                            } else {
                                trackFlow("failed", email.isNotEmpty())
                                notice.value = t("Message not sent. Please try again in a minute.")
                            }
                            sending.value = false
                        }
                    }
                    TextButton(
                        onClick = { Stats.tap("feedback", "no_thanks"); close(noThanks = true) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(t("No, thanks"))
                    }
                }
            }
        },
        confirmButton = {},
        containerColor = Theme.background,
    )
}

/**
 * Lays out the given text with the round photo to its right, for the sign-off in the thank-you
 * view.
 */
@Composable
private fun LeeSignOff(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = Theme.textPrimary, fontSize = 14.sp)
        LeePhoto()
    }
}

@Composable
private fun LeePhoto() {
    // Loaded from the bundled resources and cropped to a 56dp circle. A null contentDescription
    // marks the image as decorative for accessibility.
    Image(
        painter = painterResource("sam_founder.jpg"),
        contentDescription = null,
        modifier = Modifier.size(56.dp).clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
