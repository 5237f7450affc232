/*
 * Shows a crash-report consent dialog and a help card with a What's New switch and rows that open
 * other features. CrashQuestion reads the waiting reports from DesktopReports.crashLog, records
 * the user's answer there and sends approved reports on Dispatchers.IO. HelpSection keeps each
 * dialog's visibility in remembered flags that its rows set to true and the dialogs' dismiss
 * callbacks set back to false. Every button logs a Stats event before it acts.
 */
package com.ixdetix.desktop.report

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Card
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.rememberTap
import com.ixdetix.desktop.whatsnew.WhatsNewSettings
import com.ixdetix.domain.Habit
import com.ixdetix.format.WhatsNewFlow
import com.ixdetix.format.i18n.t

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks whether pending crash reports may be sent. Shows nothing while no report is waiting.
 */
@Composable
fun CrashQuestion() {
    val log = DesktopReports.crashLog
    // The list is read once and kept by remember with no key, so reports that arrive later are not
    // shown until this composable leaves and re-enters composition.
    var awaiting by remember { mutableStateOf(log.awaiting()) }
    val scope = rememberCoroutineScope()

    // Deliver whatever was already approved, off the UI thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { log.flush() }
    }

    if (awaiting.isEmpty()) return

    // The choice is recorded before the flush is launched, so the flush sees the new approval.
    // Clearing the local list hides the dialog on the next recomposition.
    fun answer(send: Boolean, always: Boolean) {
        log.answer(send, always)
        awaiting = emptyList()
        scope.launch(Dispatchers.IO) { log.flush() }
    }

    // The empty dismiss handler means clicking outside the dialog or pressing Escape does nothing,
    // so one of the three buttons must be chosen.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The buttons map to answer(send, always) as: Don't send gives false, false;
                // Always send gives true, true; Send gives true, false.
                TextButton(onClick = {
                    Stats.tap("crash_report", "dont_send")
                    answer(false, false)
                }) { Text(t("Don\u2019t send")) }
                TextButton(onClick = {
                    Stats.tap("crash_report", "always_send")
                    answer(true, true)
                }) { Text(t("Always send")) }
                TextButton(onClick = {
                    Stats.tap("crash_report", "send")
                    answer(true, false)
                }) { Text(t("Send")) }
            }
        },
        title = { Text(t("Send crash report?")) },
        text = { Text(t("The app closed unexpectedly. Send a report to help fix the problem?")) },
        containerColor = Theme.background
    )
}

/**
 * The habit defaults to CIGARETTES and may be null. It is passed unchanged to ToughDayHelpDialog.
 */
@Composable
fun HelpSection(onLanguage: () -> Unit, onWelcomeGuide: () -> Unit, habit: Habit? = Habit.CIGARETTES) {
    var isShowingToughDay by remember { mutableStateOf(false) }
    if (isShowingToughDay) {
        ToughDayHelpDialog({ isShowingToughDay = false }, habit)
    }
    var isShowingUpdates by remember { mutableStateOf(false) }
    if (isShowingUpdates) {
        // Taps recorded inside the signup dialog are attributed to the "email_updates" area.
        CompositionLocalProvider(LocalTapArea provides "email_updates") {
            UpdatesSignupDialog({ isShowingUpdates = false })
        }
    }
    Card {
        // The switch starts as the negation of the stored opt-out flag, so a user who has not
        // opted out sees it on.
        var opensAfterUpdate by remember { mutableStateOf(!WhatsNewSettings.optedOut()) }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.NewReleases, null, Modifier.width(20.dp), tint = Theme.accent)
            Spacer(Modifier.width(10.dp))
            Text(
                t("Open What\u2019s New after each update"), Modifier.weight(1f),
                color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            // The tap is logged before the state changes. The flag is then stored inverted:
            // turning the switch on calls setOptedOut(false).
            Switch(checked = opensAfterUpdate, onCheckedChange = {
                Stats.tap("settings", "whats_new_after_update", it)
                Stats.whatsNewFlow(WhatsNewFlow.switchAction(it), "settings")
                opensAfterUpdate = it
                WhatsNewSettings.setOptedOut(!it)
            })
        }
        HelpRow(t("Language"), Icons.Filled.Language, "language", onLanguage)
        HelpRow(t("Welcome Guide"), Icons.Filled.School, "welcome_guide", onWelcomeGuide)
        // This row and the email row track feature_opened before they raise their dialog flag, so
        // the event is sent even if the dialog fails to compose.
        HelpRow(t("Tough day help"), Icons.Filled.Spa, "tough_day_help") {
            Stats.track("feature_opened", mapOf("feature" to "tough_day_help"))
            isShowingToughDay = true
        }
        HelpRow(t("Email updates"), Icons.Filled.Email, "email_updates") {
            Stats.track("feature_opened", mapOf("feature" to "email_updates"))
            isShowingUpdates = true
        }
    }
}

/**
 * The row calls the tap tracker before onClick. The tracker comes from rememberTap and uses the
 * given tag, which may be null. The icon has no content description, so the title text is the
 * row's only label.
 */
@Composable
private fun HelpRow(title: String, icon: ImageVector, tag: String? = null, onClick: () -> Unit) {
    val tap = rememberTap(tag)
    Row(
        Modifier.fillMaxWidth()
            .clickable(role = Role.Button) { tap(); onClick() }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.width(20.dp), tint = Theme.accent)
        Spacer(Modifier.width(10.dp))
        Text(
            title, Modifier.weight(1f),
            color = Theme.accentInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
