/*
 * Starts the desktop app and builds its whole composition. `main` sets process-wide options first:
 * language, rendering, screen-reader support and the crash handler. `application` then composes
 * `AppRoot`. `AppRoot` owns one shared `AppModel`, an optional tray icon with its popup, and a
 * group of effects that each loop once a minute to refresh the tray lines and widget feed and to
 * deliver reminders, milestone follow-ups and the feedback push. Every notification goes through
 * the same fallback chain: a Windows toast from `WindowsHelper`, then libnotify, then the tray.
 * The main window exists only while `windowVisible` is true, and its content switches between
 * `Root` and the lock gate.
 */
@file:JvmName("MainKt")

package com.ixdetix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.ixdetix.desktop.lock.AppLockGate
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.onboarding.DesktopOnboardingFlow
import com.ixdetix.desktop.onboarding.ScaledForLargeWindow
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.reminder.LinuxNotify
import com.ixdetix.desktop.reminder.MilestoneFollowUpStore
import com.ixdetix.desktop.reminder.ReminderPreference
import com.ixdetix.desktop.reminder.ReminderScheduler
import com.ixdetix.desktop.reminder.TaskbarTheme
import com.ixdetix.desktop.reminder.TrayHeroLines
import com.ixdetix.desktop.reminder.TrayPopupActions
import com.ixdetix.desktop.reminder.TrayPopupWindow
import com.ixdetix.desktop.reminder.TrayPresence
import com.ixdetix.desktop.report.CrashQuestion
import com.ixdetix.desktop.report.DesktopFeedbackRequest
import com.ixdetix.desktop.report.DesktopReports
import com.ixdetix.desktop.report.DesktopReviewRow
import com.ixdetix.desktop.report.FeedbackPrompt
import com.ixdetix.desktop.settings.LanguagePreference
import com.ixdetix.desktop.whatsnew.WhatsNewSheetHost
import com.ixdetix.desktop.widget.WidgetFeed
import com.ixdetix.desktop.window.MiniWindow
import com.ixdetix.desktop.windows.WindowsHelper
import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.format.Format
import com.ixdetix.format.MilestoneFollowUp
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient

import java.awt.Container
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.time.Instant
import java.time.ZoneId
import java.util.ServiceLoader

import javax.accessibility.AccessibilityProvider
import javax.accessibility.Accessible

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Resource path passed to the tray as its icon image.
 */
private const val APP_ICON_RESOURCE = "/tray-icon.png"

/**
 * The smallest size the main window can be resized to.
 */
private const val MIN_WINDOW_WIDTH = 720
/**
 * Each minimum is used twice: as the lower bound in clampToScreen and as window.minimumSize when
 * the main window is built.
 */
private const val MIN_WINDOW_HEIGHT = 560

/**
 * The opening size, shrunk to fit the usable screen area less a small margin, but never below
 * the minimum window size. When the screen bounds cannot be read, the wanted size is used as is.
 */
internal fun clampToScreen(width: Int, height: Int): Dimension {
    // maximumWindowBounds is the screen area left after taskbars and docks; it can throw, for
    // example HeadlessException without a display, and getOrNull turns any failure into the early
    // return.
    val usable = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }.getOrNull() ?: return Dimension(width, height)
    val margin = 24
    // Example with a 1366x728 usable area and a wanted size of 1100x780: width is min(1100,
    // max(1342, 720)) = 1100 and height is min(780, max(704, 560)) = 704. On a 640x480 area the
    // minimums win (720x560), so the window can be larger than the screen.
    return Dimension(
        minOf(width, maxOf(usable.width - margin, MIN_WINDOW_WIDTH)),
        minOf(height, maxOf(usable.height - margin, MIN_WINDOW_HEIGHT)),
    )
}

/**
 * Set when launched with `--tray`: the main window starts hidden and the app shows only in the tray.
 */
private var startInTray = false

fun main(args: Array<String>) {
    // Must be set before application starts, because the remembered windowVisible state reads it
    // once when AppRoot is first composed.
    startInTray = "--tray" in args
    LoginItem.refresh()
    // Passed as a lambda, so Stats.installId() runs whenever AccountClient asks for it, not at
    // this point.
    AccountClient.installIdProvider = { Stats.installId() }
    // Apply the chosen language before any window draws text.
    L10n.setLanguage(L10n.resolve(LanguagePreference.locale()))
    // Set before application creates its first window, so that window is built with these
    // properties. Dialogs, popups and the lock gate are drawn inside the window, not as separate
    // native windows.
    System.setProperty("compose.layers.type", "COMPONENT")
    // JavaFX (the review page's web view) runs on GTK 3 only, and one process holds one GTK, so
    // AWT's browser and desktop calls load GTK 3 too, even when they come first.
    System.setProperty("jdk.gtk.version", "3")
    if (DesktopOs.isWindows) {
        // On Windows, Skiko draws with its software renderer instead of a GPU API.
        System.setProperty("skiko.renderApi", "SOFTWARE")
        // Must run before AWT's Toolkit starts, because the Toolkit reads
        // javax.accessibility.assistive_technologies once when it loads its assistive
        // technologies.
        enableWindowsScreenReaderSupport()
    }
    // Covers every thread that has no handler of its own. The JVM's default printout is replaced
    // by a crash record that carries the thread's name as context.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        DesktopReports.recordCrash(throwable, "uncaught on thread ${thread.name}")
    }
    // Runs the Compose event loop; AppRoot is composed in its ApplicationScope, which supplies
    // exitApplication to the tray, the popup and the close handler.
    application {
        AppRoot()
    }
}

/**
 * Registers the Java Access Bridge as an assistive technology so Windows screen readers can
 * read the app. When the packaged runtime lacks `jdk.accessibility`, this is recorded instead.
 */
@Suppress("SystemPropertySet")
private fun enableWindowsScreenReaderSupport() {
    // The provider is looked up by this exact name among those the ServiceLoader finds.
    val providerName = "com.sun.java.accessibility.AccessBridge"
    val providerPresent =
        runCatching {
            // The system class loader lists every installed AccessibilityProvider, and any stops
            // at the first match. runCatching catches any Throwable, including a
            // ServiceConfigurationError, and getOrDefault turns it into false.
            ServiceLoader
                .load(AccessibilityProvider::class.java, ClassLoader.getSystemClassLoader())
                .any { it.name == providerName }
        }.getOrDefault(false)
    if (!providerPresent) {
        // The exception is built here only to carry the message into the crash file. Returning
        // afterwards leaves the system property untouched.
        CrashFile.record(
            IllegalStateException("no AccessibilityProvider named $providerName"),
            "screen reader support is off: jdk.accessibility is missing from the packaged runtime",
        )
        return
    }
    // The property may be unset (read as empty) or may already hold a comma-separated list set by
    // someone else, which is kept.
    val current = System.getProperty("javax.accessibility.assistive_technologies").orEmpty()
    val providers = current.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // Example: " foo , ,bar" becomes [foo, bar] and is written back as
    // "foo,bar,com.sun.java.accessibility.AccessBridge". When the name is already listed, nothing
    // is written, so repeated calls never add it twice.
    if (providerName in providers) return
    System.setProperty("javax.accessibility.assistive_technologies", (providers + providerName).joinToString(","))
}

/**
 * The application: tray icon and popup, reminders, notifications, widget feed, the main
 * window and the mini window.
 */
@Composable
private fun ApplicationScope.AppRoot() {
    // Computed on every recomposition, but rememberWindowState uses it only on the first, so later
    // screen changes do not resize the window.
    val opening = clampToScreen(1100, 780)
    val windowState = rememberWindowState(width = opening.width.dp, height = opening.height.dp)
    // One model for the whole AppRoot lifetime, shared by the tray, every polling effect, the main
    // window and the mini window.
    val appModel = remember { AppModel() }
    // Sent off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { appModel.sendPendingTerms() } }
    LaunchedEffect(Unit) {
        // usageCounts() is read on the composition's thread before the switch; only
        // sendUsageCounts runs on the IO dispatcher.
        val counts = appModel.usageCounts()
        withContext(Dispatchers.IO) { appModel.sendUsageCounts(counts) }
    }
    // Lock the app at launch when the settings ask for it.
    LaunchedEffect(Unit) { AppLockSettings.lockAtLaunchIfEnabled() }
    // Re-applied whenever the app lock entitlement changes.
    LaunchedEffect(appModel.capabilities.allowsAppLock) {
        // A keyed LaunchedEffect also runs once at start, so the initial entitlement is applied as
        // well as every later change.
        AppLockSettings.entitlementChanged(appModel.capabilities.allowsAppLock)
    }
    // Hidden at launch when started into the tray.
    var windowVisible by remember { mutableStateOf(!startInTray) }
    // Where the tray popup should appear, or null when it is closed.
    var popupAt by remember { mutableStateOf<Point?>(null) }
    // Holds the latest computed lines so the popup shows the same text as the tray's menu.
    var trayHero by remember { mutableStateOf<List<String>>(emptyList()) }
    // Open from the tray menu or the tray popup.
    val openApp = {
        windowVisible = true
        // Opening the app after a feedback push clears the push and, unless feedback was
        // already sent or declined or is pending, asks for it.
        val pushStage = FeedbackPrompt.openFollowsPush()
        if (pushStage != null) {
            // Clears the stored push time with 0L. The request that follows is tagged with
            // the stage's day, so a stage with day 3 sends "day3".
            FeedbackPrompt.store.pushDeliveredAtMillis = 0L
            val history = FeedbackPrompt.store.history()
            if (!history.sent && !history.declined && !DesktopFeedbackRequest.isPending) {
                DesktopFeedbackRequest.request("day${pushStage.day}", fromPush = true)
            }
        }
        appModel.openFromMilestoneFollowUp()
        appModel.syncNow()
    }
    // Null where no tray icon could be created; the window is then all there is.
    val tray = remember {
        // The share action notifies through the tray it belongs to.
        var trayRef: TrayPresence? = null
        // trayRef is assigned in also only after creation. onShareApp runs later, on a user
        // action, so by then it sees the tray; before that, ?. makes the notify a no-op. Every
        // callback that sets windowVisible recomposes AppRoot, and that recomposition brings the
        // main window back.
        TrayPresence.createOrNull(
            iconResourcePath = APP_ICON_RESOURCE,
            tooltip = t("The Long View"),
            onOpen = openApp,
            onQuit = { exitApplication() },
            onLogToday = {
                windowVisible = true
                appModel.syncNow()
                appModel.requestToday()
            },
            onSync = {
                windowVisible = true
                appModel.openSync()
            },
            onReview = {
                windowVisible = true
                DesktopReviewRow.current.open("tray")
            },
            onShare = {
                DesktopReports.copyShareText()
                trayRef?.notify(t("Share The Long View"), t("Copied. Paste the link anywhere to share."))
            },
            onVisitWebsite = { PremiumLink.open(DesktopReports.websiteUrl) },
            onFeedback = {
                windowVisible = true
                DesktopFeedbackRequest.request()
            },
            onClickAt =
                if (DesktopOs.isWindows) {
                    { x, y -> popupAt = Point(x, y) }
                } else {
                    // Elsewhere the tray gets no quick-popup handler, so tray clicks never set
                    // popupAt.
                    null
                },
            onUpgrade = {
                windowVisible = true
                appModel.requestUpgrade(source = "tray")
            },
            onAdd = { amount -> appModel.addToToday(amount) },
        ).also { trayRef = it }
    }
    // Without a tray, a hidden window would leave nothing on screen, so it is always shown.
    LaunchedEffect(tray) { if (tray == null) windowVisible = true }
    // The tray's top lines, refreshed every minute and whenever one of the keys changes.
    LaunchedEffect(tray, appModel.hasLoggedToday, appModel.capabilities.allowsWidgets, AppLockSettings.isLocked, appModel.isOnboarded) {
        // The tray is one of the keys, so a null tray ends this effect for good rather than
        // looping.
        tray ?: return@LaunchedEffect
        // When any key changes, the running loop is cancelled and restarted, so the lines refresh
        // at once and then every minute. runCatching makes a failed pass skip one update without
        // ending the loop.
        while (true) {
            runCatching {
                // When no glance figures exist, recovered years fall back to 0.0 and the goal and
                // today count come from the model's own getters.
                val glance = appModel.glanceFigures()
                val line =
                    TrayHeroLines.compute(
                        isLocked = AppLockSettings.isLocked,
                        isOnboarded = appModel.isOnboarded,
                        allowsWidgets = appModel.capabilities.allowsWidgets,
                        recoveredYears = glance?.recoveredYears ?: 0.0,
                        goalYears = glance?.goalYears ?: appModel.lifetimeGoalYears(),
                        todayCigarettes = glance?.todayCount ?: appModel.effectiveTodayCigarettes(),
                        hasLoggedToday = appModel.hasLoggedToday,
                        freeHabit = glance?.freeHabit,
                    )
                // Stored before the tray update, so the popup has the new lines even if
                // updateTopLines throws.
                trayHero = line
                tray.updateTopLines(line)
            }
            // delay is outside runCatching, so cancelling the effect ends the loop here.
            delay(60_000)
        }
    }
    // Opens the tray popup near the bottom-right corner without a click when
    // THE_LONG_VIEW_TRAY_POPUP is set to 1.
    LaunchedEffect(tray) {
        // Only the exact value "1" triggers it, and only when a tray exists.
        if (System.getenv("THE_LONG_VIEW_TRAY_POPUP") == "1" && tray != null) {
            delay(4_000)
            val screen = Toolkit.getDefaultToolkit().screenSize
            // screenSize is the full screen, taskbar included. On 1920x1080 the popup is anchored
            // at (1720, 1072).
            popupAt = Point(screen.width - 200, screen.height - 8)
        }
    }
    // The upgrade item is shown only to onboarded users who are neither premium nor on a trial.
    LaunchedEffect(tray, appModel.isOnboarded, appModel.isPremium, appModel.isTrialActive) {
        // The same condition decides upsell in the popup below; with no tray, ?. makes this a
        // no-op.
        tray?.setUpgradeVisible(appModel.isOnboarded && !appModel.isPremium && !appModel.isTrialActive)
    }
    LaunchedEffect(tray, appModel.effectiveTrayIconStyle) {
        // The first argument is true only for the "plain" style. TaskbarTheme.isDark() is read
        // only when this effect runs: at start and whenever the tray or the style changes.
        tray?.setIconStyle(appModel.effectiveTrayIconStyle == "plain", TaskbarTheme.isDark())
    }
    // The popup is composed while popupAt is non-null; onDone resets it to null, which removes the
    // popup from composition.
    popupAt?.let { at ->
        // The popup's actions mirror the tray menu's.
        TrayPopupWindow(
            at = at,
            lines = trayHero,
            showUpgrade = appModel.isOnboarded && !appModel.isPremium && !appModel.isTrialActive,
            actions = TrayPopupActions(
                onUpgrade = {
                    windowVisible = true
                    appModel.requestUpgrade(source = "tray")
                },
                onAdd = { amount: Double -> appModel.addToToday(amount) },
                onLogToday = {
                    windowVisible = true
                    appModel.syncNow()
                    appModel.requestToday()
                },
                onOpen = openApp,
                onSync = {
                    windowVisible = true
                    appModel.openSync()
                },
                onReview = {
                    windowVisible = true
                    DesktopReviewRow.current.open("tray")
                },
                onShare = {
                    DesktopReports.copyShareText()
                    tray?.notify(t("Share The Long View"), t("Copied. Paste the link anywhere to share."))
                },
                onVisitWebsite = { PremiumLink.open(DesktopReports.websiteUrl) },
                onFeedback = {
                    windowVisible = true
                    DesktopFeedbackRequest.request()
                },
                onQuit = { exitApplication() },
            ),
            onClose = { popupAt = null },
        )
    }
    // Whether the user has already been told that closing the window keeps the app in the tray.
    var explainedHiding by remember { mutableStateOf(false) }
    // Closing hides the window when there is a tray, and quits otherwise.
    val onClose =
        if (tray != null) {
            {
                // Hiding removes the Window from composition. windowState is remembered outside
                // it, so size and position carry over when the window is shown again.
                windowVisible = false
                // explainedHiding is remembered only in memory, so this explanation appears once
                // per run, on the first hide.
                if (!explainedHiding) {
                    explainedHiding = true
                    tray.notify(t("Still running"), t("The Long View is in your system tray so reminders can reach you. Quit The Long View from there."))
                }
            }
        } else {
            { exitApplication() }
        }
    // Created and started once, on every OS. Whether its toast call reports delivery decides if
    // the fallbacks run.
    val windows = remember { WindowsHelper(DesktopAppStateStore.defaultAppDataDirectory()).also { it.start() } }
    // Only built when a reminder can be shown somewhere: the tray or libnotify.
    // Delivery tries a Windows toast first, then libnotify, then the tray.
    val reminder =
        remember(tray) {
            // Rebuilt only if the tray value changes. A null result disables every effect keyed on
            // reminder, though the milestone loop keyed on Unit still runs.
            if (tray != null || LinuxNotify.isAvailable) {
                ReminderScheduler(DesktopAppStateStore.defaultAppDataDirectory(), { title, body ->
                    // The toast offers snooze choices planned from the daily reminder time.
                    val now = Instant.now()
                    // Snooze choices are worked out when each reminder is delivered, from the
                    // current instant, the saved reminder time and the system zone.
                    val reminderTime = appModel.settings.dailyReminderTime

                    val zoneId = ZoneId.systemDefault().id
                    val snoozeChoices = NotificationPlanningPolicy.snoozeChoices(now, reminderTime, zoneId)
                    val delivered = windows.toast(title, body, snoozeChoices)
                    // && short-circuits: libnotify is tried only if the toast failed, and the tray
                    // only if libnotify also failed and a tray exists. When the toast succeeds,
                    // neither fallback is called.
                    if (!delivered && !LinuxNotify.notify(title, body) && tray != null) {
                        tray.notify(title = title, body = body)
                    }
                })
            } else {
                null
            }
        }
    // Handles snooze and open requests coming back from the Windows helper.
    LaunchedEffect(reminder) {
        // Toast requests are watched only while a scheduler exists to take the snooze.
        val scheduler = reminder ?: return@LaunchedEffect
        windows.watchRequests(
            onSnooze = { choice ->
                val requested = choice.name.lowercase()
                Stats.tap("toast", "remind_later_$requested")
                scheduler.snooze(choice)
                tray?.offerSnooze(emptyList())
            },
            onOpen = {
                Stats.tap("toast", "open")
                windowVisible = true
                appModel.openFromMilestoneFollowUp()
                appModel.syncNow()
            },
        )
    }
    // Delivers a due milestone follow-up once a minute, through the same channels as the reminder.
    LaunchedEffect(Unit) {
        // The store is created once; this loop is keyed on Unit, so it runs for the life of
        // AppRoot whether or not a tray or reminder exists.
        val store = MilestoneFollowUpStore(DesktopAppStateStore.defaultAppDataDirectory())
        while (true) {
            runCatching {
                // takeDue returns a body only when a follow-up is due, and null otherwise, which
                // skips the pass. The premium flag is passed to it.
                store.takeDue(appModel.isPremium)?.let { body ->
                    val title = MilestoneFollowUp.title()
                    // Armed before any delivery is attempted, whichever channel ends up showing
                    // the message.
                    appModel.milestoneFollowUpArmed = true
                    val delivered =
                        windows.toast(
                            title,
                            body,
                            emptyList(),
                        )
                    if (!delivered && !LinuxNotify.notify(title, body) && tray != null) {
                        tray.notify(title = title, body = body)
                    }
                }
            }
            delay(60_000)
        }
    }
    // Plans and delivers the feedback push once a minute for onboarded users.
    LaunchedEffect(reminder) {
        // Runs only when a reminder channel exists; the scheduler itself is not used in this loop.
        if (reminder == null) return@LaunchedEffect
        while (true) {
            runCatching {
                if (appModel.isOnboarded) {
                    // Plans first, then takes the nudge if one is due, so a push planned in this
                    // pass can be delivered in the same pass.
                    FeedbackPrompt.planPush(
                        Stats.installAtMillis(),
                        FeedbackPrompt.canNotify(tray != null, LinuxNotify.isAvailable),
                    )
                    FeedbackPrompt
                        .takeDuePush()
                        ?.let { nudge ->
                            val title = FeedbackPrompt.pushTitle()
                            val body = FeedbackPrompt.pushBody()
                            // The event is recorded before any channel is tried. Its stage uses
                            // the same "day" + number tag as the open handler in the tray.
                            Stats.track(
                                "feedback_flow",
                                mapOf(
                                    "action" to "push_delivered",
                                    "source" to "push",
                                    "stage" to "day${nudge.day}",
                                    "ask" to FeedbackPrompt.askNumber(nudge),
                                    "after" to "other",
                                    "with_email" to "no",
                                ),
                            )
                            val delivered = windows.toast(title, body, emptyList())
                            if (!delivered && !LinuxNotify.notify(title, body) && tray != null) {
                                tray.notify(title = title, body = body)
                            }
                        }
                }
            }
            delay(60_000)
        }
    }
    // Fires the daily reminder and offers snooze choices in the tray.
    LaunchedEffect(reminder) {
        val scheduler = reminder ?: return@LaunchedEffect
        while (true) {
            runCatching {
                if (appModel.isOnboarded && ReminderPreference.isEnabled) {
                    // The same reminder time goes into the snapshot and into the snooze choices,
                    // so the choices are planned from the time that fired.
                    val firedAt = appModel.settings.dailyReminderTime
                    // tick reports whether the reminder fired on this pass, judged from the
                    // snapshot of reminder time, today's log state and today's day key.
                    val fired =
                        scheduler.tick(
                            ReminderScheduler.Snapshot(
                                dailyReminderTime = firedAt,
                                hasLoggedToday = appModel.hasLoggedToday,
                                dayKey = appModel.todayKey().value,
                            ),
                        )
                    // There is no else branch: a pass that did not fire, on a day with no log yet,
                    // leaves the tray's snooze items as they are.
                    when {
                        fired ->
                            if (tray != null) {
                                // Each choice becomes a pair of a label and an action; the action
                                // snoozes and then empties the tray list, so only one snooze can
                                // be taken.
                                tray.offerSnooze(
                                    scheduler.snoozeChoices(firedAt).map { choice ->
                                        Format.snoozeTitle(choice) to {
                                            scheduler.snooze(choice)
                                            tray.offerSnooze(emptyList())
                                        }
                                    },
                                )
                            }
                        // Already logged today: nothing left to snooze.
                        appModel.hasLoggedToday && tray != null -> tray.offerSnooze(emptyList())
                    }
                }
            }
            delay(60_000)
        }
    }
    // The widget feed, rewritten every minute and whenever one of the keys changes.
    if (DesktopOs.isWindows) LaunchedEffect(
        appModel.hasLoggedToday,
        appModel.capabilities.allowsWidgets,
        AppLockSettings.isLocked,
        appModel.isOnboarded,
    ) {
        // Widgets are fed only on Windows. Unlike the tray lines, onboarded here also requires
        // glance figures, and the reminder time is passed as null when the check-in countdown is
        // off.
        while (true) {
            runCatching {
                val glance = appModel.glanceFigures()
                WidgetFeed.write(
                    DesktopAppStateStore.defaultAppDataDirectory(),
                    WidgetFeed.build(
                        isLocked = AppLockSettings.isLocked,
                        isOnboarded = appModel.isOnboarded && glance != null,
                        allowsWidgets = appModel.capabilities.allowsWidgets,
                        recoveredYears = glance?.recoveredYears ?: 0.0,
                        goalYears = glance?.goalYears ?: appModel.lifetimeGoalYears(),
                        todayCigarettes = glance?.todayCount ?: appModel.effectiveTodayCigarettes(),
                        hasLoggedToday = appModel.hasLoggedToday,
                        countdownReminderTime = if (CheckInCountdownSettings.isEnabled()) appModel.settings.dailyReminderTime else null,
                        hasCheckedIn = appModel.hasCheckedInForCountdown(),
                        freeHabit = glance?.freeHabit,
                        todayText = glance?.todayText,
                    ),
                )
            }
            delay(60_000)
        }
    }
    // Hiding disposes the native window. Everything attached to it, such as the focus listener
    // below, is released with it and set up again when it is shown.
    if (windowVisible) {
        Window(
            onCloseRequest = onClose,
            state = windowState,
            title = t("The Long View"),
            icon = rememberWindowIcon(),
        ) {
            // Reapplied on each composition of the window content; the same minimums bound the
            // opening size.
            window.minimumSize = Dimension(MIN_WINDOW_WIDTH, MIN_WINDOW_HEIGHT)
            // Gives unnamed Swing parts an accessible name so screen readers announce the app.
            nameUnnamedParts(window.contentPane, t("The Long View"))
            // Keyed on the window, so the listener is added once per native window and removed
            // when that window is disposed, never left behind on a closed window.
            DisposableEffect(window) {
                // Tells the feedback prompt and the app lock when the window gains or loses focus.
                val focusListener = AppFocusListener()
                window.addWindowFocusListener(focusListener)
                WindowFocusListenerRemover(this@Window, focusListener)
            }
            // Scale by text size (so only the text grows) and lay the surface out in the language's direction.
            LongViewDesktopTheme {
                // Only the font scale is replaced; the base density is kept. With density 1.5 and
                // a factor of 1.25, dp sizes stay the same while sp text grows by 25%.
                val base = LocalDensity.current
                CompositionLocalProvider(
                    LocalDensity provides Density(base.density, TextSizeSettings.preset.factor),
                    LocalLayoutDirection provides
                        if (L10n.isRightToLeft()) {
                            LayoutDirection.Rtl
                        } else {
                            LayoutDirection.Ltr
                        },
                ) {
                    // Children are stacked in order, so whatever comes later draws on top:
                    // CrashQuestion and the What's New sheet over the app, or the gate alone while
                    // locked.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Nothing of the app is composed while it is locked.
                        if (!AppLockSettings.isLocked) {
                            Root(appModel)
                        }
                        if (!AppLockSettings.isLocked) {
                            CrashQuestion()
                            WhatsNewSheetHost(appModel)
                        }
                        if (AppLockSettings.isLocked) AppLockGate()
                    }
                }
            }
        }
    }
    // The mini window, shown for onboarded users who turned it on while the app is unlocked.
    if (appModel.isOnboarded && appModel.showsMiniWindow && !AppLockSettings.isLocked) {
        // Nothing is shown until glance figures exist, even if the mini window is turned on.
        appModel.glanceFigures()?.let { glance ->
            val reminderTime = appModel.settings.dailyReminderTime
            // The countdown time follows the same rule as the widget feed: the reminder time only
            // while the check-in countdown is enabled.
            MiniWindow(
                recoveredYears = glance.recoveredYears,
                goalYears = glance.goalYears,
                todayCigarettes = glance.todayCount,
                hasLoggedToday = appModel.hasLoggedToday,
                countdownReminderTime = if (CheckInCountdownSettings.isEnabled()) reminderTime else null,
                icon = rememberWindowIcon(),
                onClose = { appModel.setMiniWindowVisible(false) },
                hasCheckedIn = appModel.hasCheckedInForCountdown(),
                todayText = glance.todayText,
                freeHabit = glance.freeHabit,
            )
        }
    }
}

@Composable
internal fun Root(appModel: AppModel) {
    // The choice is made on every composition, so the shell replaces onboarding once isOnboarded
    // reads true.
    if (appModel.isOnboarded) {
        AppShell(appModel)
    } else {
        ScaledForLargeWindow {
            DesktopOnboardingFlow(
                onTermsAccepted = {
                    // Off the UI thread.
                    CoroutineScope(Dispatchers.IO).launch { appModel.acceptTerms() }
                },
                savedDataWasUnreadable = appModel.savedDataWasUnreadable,
                isPremium = { appModel.isPremium },
                onStartTrial = { appModel.startTrial() },
                onOfferShown = { appModel.markOneTimeOfferSeen() },
                onCardTrialUsed = { appModel.markCardTrialUsed() },
                onFinish = { setup ->
                    appModel.completeSetup(setup)
                    // Applies the app lock chosen during setup, limited by the entitlement.
                    AppLockSettings.applySetupChoice(
                        wantsLock = setup.wantsAppLock,
                        newRelock = setup.appLockRelock,
                        allowsAppLock = appModel.capabilities.allowsAppLock,
                    )
                },
            )
        }
    }
}

/**
 * Walks the Swing tree depth first and gives every Accessible part with a null or blank name the
 * same name. Containers are named on entry to the recursion, and leaves in the loop. Parts that
 * already have a name are left alone, so running this on every recomposition changes nothing after
 * the first pass.
 */
private fun nameUnnamedParts(root: Container, name: String) {
    (root as? Accessible)?.accessibleContext?.let {
        if (it.accessibleName.isNullOrBlank()) it.accessibleName = name
    }
    // components returns the children as an array; nested containers recurse, so parts at any
    // depth are reached.
    for (child in root.components) {
        if (child is Container) {
            nameUnnamedParts(child, name)
        } else {
            (child as? Accessible)?.accessibleContext?.let {
                if (it.accessibleName.isNullOrBlank()) it.accessibleName = name
            }
        }
    }
}
