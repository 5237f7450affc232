/*
 * Supplies the platform, version and device values that go into problem reports, along with the
 * Store review, share and website actions. recordCrash writes the crash file first, then builds a
 * crash ProblemReport from those same values and records it in a crash log that is created on
 * first use.
 */
package com.ixdetix.desktop.report

import com.ixdetix.desktop.CrashFile
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.update.InstalledVersion
import com.ixdetix.format.i18n.t
import com.ixdetix.license.CrashLog
import com.ixdetix.license.ProblemReport
import com.ixdetix.license.ReportClient

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.util.Locale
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Sync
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
import com.ixdetix.license.SyncSetupCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Problem reports and crash recording on desktop. */
object DesktopReports {
    // Report platform label; Linux installs report as "Linux".
    const val PLATFORM = "Windows"

    /**
     * Any os.name beginning with "Linux" reports as Linux. Every other system, including macOS,
     * reports as PLATFORM, and so does a missing property.
     */
    val reportPlatform: String
        get() = if ((System.getProperty("os.name") ?: "").startsWith("Linux")) "Linux" else PLATFORM

    /** The installed version, or blank when it is unknown. */
    val appVersion: String
        get() = InstalledVersion.current?.toString().orEmpty()

    /**
     * Joins the name and version with a space and puts the architecture after a comma, e.g.
     * "Windows 11 10.0, amd64".
     */
    val device: String
        get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")}, ${System.getProperty("os.arch")}"

    /**
     * Opens the Microsoft Store review page; when the deep link can't be opened, falls back to the Store web page.
     */
    fun openStoreReview() {
        // Any failure to open the deep link falls back to the web page, for example when Desktop
        // is unsupported or no handler is registered.
        runCatching { Desktop.getDesktop().browse(URI("ms-windows-store://review/?ProductId=YOUR_STORE_PRODUCT_ID")) }
            .onFailure { PremiumLink.open("https://apps.microsoft.com/detail/YOUR_STORE_PRODUCT_ID") }
    }

    /** Copy the share text to the clipboard. */
    fun copyShareText() {
        val text = t("The Long View shows what smoking costs in years of life, and what quitting gives back.") +
            " https://smokefreeyears.example"
        // Clipboard errors are swallowed. The text is set with no owner, so nothing is notified
        // when it is replaced.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    /** The website URL for the running operating system. */
    val websiteUrl: String
        get() = websiteUrl(DesktopOs.isLinux)

    fun websiteUrl(isLinux: Boolean): String {
        // Example: isLinux false gives "windows", so the URL ends with "?r=app-windows".
        val platform = if (isLinux) "linux" else PLATFORM.lowercase(Locale.ROOT)
        return "https://smokefreeyears.example/?r=app-$platform"
    }

    /** The crash log kept under the app data directory. */
    val crashLog: CrashLog by lazy { CrashLog(File(DesktopAppStateStore.defaultAppDataDirectory(), "reports")) }

    /** Record [error] in the crash file and the crash log; a failure writing the crash log is ignored. */
    fun recordCrash(error: Throwable, context: String) {
        // This call sits outside runCatching, so if it throws, the exception reaches the caller
        // and the crash log is never written.
        CrashFile.record(error, context)
        runCatching {
            // The stack trace is cut to its first 5000 characters. The grouping signature comes
            // from CrashLog.signature.
            crashLog.record(
                ProblemReport(
                    "crash",
                    reportPlatform,
                    appVersion,
                    device,
                    CrashLog.signature(error),
                    error.stackTraceToString().take(5000),
                ),
            )
        }
    }
}

/*
 * Shows a crash-report consent dialog and a help card with a What's New switch and rows that open
 * other features. CrashQuestion reads the waiting reports from DesktopReports.crashLog, records
 * the user's answer there and sends approved reports on Dispatchers.IO. HelpSection keeps each
 * dialog's visibility in remembered flags that its rows set to true and the dialogs' dismiss
 * callbacks set back to false. Every button logs a Stats event before it acts.
 */
/**
 * Asks whether pending crash reports may be sent. Shows nothing while no report is waiting.
 * [deliver] sends one report, as [CrashLog.flush] takes it.
 */
@Composable
fun CrashQuestion(deliver: (ProblemReport) -> Boolean = { ReportClient.send(it) }) {
    val log = DesktopReports.crashLog
    // The list is read once and kept by remember with no key, so reports that arrive later are not
    // shown until this composable leaves and re-enters composition.
    var awaiting by remember { mutableStateOf(log.awaiting()) }
    val scope = rememberCoroutineScope()

    // Deliver whatever was already approved, off the UI thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { log.flush(deliver) }
    }

    if (awaiting.isEmpty()) return

    // The choice is recorded before the flush is launched, so the flush sees the new approval.
    // Clearing the local list hides the dialog on the next recomposition.
    fun answer(send: Boolean, always: Boolean) {
        log.answer(send, always)
        awaiting = emptyList()
        scope.launch(Dispatchers.IO) { log.flush(deliver) }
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
 * [paid] marks sync as a Premium feature here; the app-lock row shows only when [lockOnWindows],
 * with [lockValue] or, while it needs Premium, a Premium marker.
 */
@Composable
fun HelpSection(
    paid: Boolean,
    onSync: () -> Unit,
    lockOnWindows: Boolean,
    requiresPremium: Boolean,
    lockValue: String,
    waitingPremium: Boolean,
    onAppLock: () -> Unit,
    onWhatsNew: () -> Unit,
    onLanguage: () -> Unit,
    onWelcomeGuide: () -> Unit,
    habit: Habit? = Habit.CIGARETTES,
) {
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
        HelpRow(SyncSetupCopy.TITLE, Icons.Filled.Sync, "sync", if (paid) t("Premium") else null, onSync)
        if (lockOnWindows) {
            HelpRow(t("App lock"), Icons.Filled.Lock, "app_lock", if (requiresPremium || waitingPremium) t("Premium") else lockValue, onAppLock)
        }
        HelpRow(t("What’s New"), Icons.Filled.NewReleases, "whats_new", onClick = onWhatsNew)
        HelpRow(t("Language"), Icons.Filled.Language, "language", onClick = onLanguage)
        HelpRow(t("Welcome Guide"), Icons.Filled.School, "welcome_guide", onClick = onWelcomeGuide)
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
private fun HelpRow(title: String, icon: ImageVector, tag: String? = null, value: String? = null, onClick: () -> Unit) {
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
        value?.let { Text(it, color = Theme.textSecondary, fontSize = 14.sp) }
    }
}
