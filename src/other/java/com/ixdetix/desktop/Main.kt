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
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.reminder.ReminderScheduler
import com.ixdetix.desktop.reminder.TaskbarTheme
import com.ixdetix.desktop.reminder.TrayHeroLines
import com.ixdetix.desktop.reminder.TrayPopupActions
import com.ixdetix.desktop.reminder.TrayPopupWindow
import com.ixdetix.desktop.reminder.TrayPresence
import com.ixdetix.desktop.report.CrashQuestion
import com.ixdetix.desktop.report.DesktopReportRequest
import com.ixdetix.desktop.report.DesktopReports
import com.ixdetix.desktop.report.ReportKind
import com.ixdetix.desktop.settings.LanguagePreference
import com.ixdetix.desktop.whatsnew.WhatsNewSheetHost
import com.ixdetix.desktop.window.MiniWindow
import com.ixdetix.desktop.windows.WindowsHelper
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.util.ServiceLoader

import javax.accessibility.AccessibilityProvider
import javax.accessibility.Accessible

import kotlinx.coroutines.delay

/**
 * Set once in main before the application starts, and read only as the first value of the window's
 * visibility.
 */
private var startInTray = false

/** The largest window we'll ask for on a monitor of this size, so it opens fully on screen. */
fun clampToScreen(width: Int, height: Int): Dimension {
    // maximumWindowBounds leaves out the taskbar and docks. If it throws (no display, for
    // example), the requested size is used unchanged.
    val usable: Rectangle? = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }.getOrNull()
    // With no screen bounds there is nothing to clamp against.
    if (usable == null) return Dimension(width, height)
    val margin = 24
    // The floor at the minimum window size wins over the screen, so a very small monitor still
    // gets a window of at least 720 by 560. For example, usable 1366x728 gives a maximum of
    // 1342x704, so a 1100x780 request becomes 1100x704.
    val maxWidth = (usable.width - margin).coerceAtLeast(MIN_WINDOW_WIDTH)
    val maxHeight = (usable.height - margin).coerceAtLeast(MIN_WINDOW_HEIGHT)
    return Dimension(minOf(width, maxWidth), minOf(height, maxHeight))
}

/**
 * The order matters. Language, rendering properties and the accessibility bridge must all be set
 * before application starts Compose and Swing.
 */
fun main(args: Array<String>) {
    // `--tray` starts with no window; reminders still run.
    startInTray = args.contains("--tray")

    // Resolve the saved language before any UI renders, so every string uses it from
    // the first frame.
    val savedLanguage = LanguagePreference.locale()
    L10n.setLanguage(L10n.resolve(savedLanguage))

    // Render modal layers (the app-lock gate, sheets, alerts) inside the window rather
    // than as separate native windows.
    System.setProperty("compose.layers.type", "WINDOW")
    // Software rendering on Windows.
    if (DesktopOs.isWindows()) System.setProperty("skiko.renderApi", "SOFTWARE")
    // Screen-reader support on Windows goes through Swing's accessibility bridge, which
    // has to be requested before Swing is first touched.
    if (DesktopOs.isWindows()) {
        // This must run before Swing is first touched, which is why it comes before application
        // below.
        enableWindowsScreenReaderSupport()
    }

    // This is installed before any UI thread exists, so an uncaught crash on any thread without
    // its own handler goes to the crash record.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        DesktopReports.recordCrash(throwable, "uncaught on thread ${thread.name}")
    }
    application {
        AppRoot()
    }
}

/**
 * Switch on Swing's accessibility bridge so a screen reader can read the app.
 *
 * First checks that the runtime actually ships an [AccessibilityProvider] with the
 * bridge's name. If it doesn't, the missing provider is written to the crash file and
 * nothing is changed. Otherwise the bridge is added to the
 * `javax.accessibility.assistive_technologies` property, unless it is already listed.
 */
private fun enableWindowsScreenReaderSupport() {
    val providerName = "com.sun.java.accessibility.AccessBridge"

    // Ask the JDK what it actually ships rather than trusting that it does.
    val bridgeAvailable = runCatching {
        // A failing service lookup counts as "not available" rather than stopping startup.
        ServiceLoader.load(AccessibilityProvider::class.java, ClassLoader.getSystemClassLoader())
            .any { it.name == providerName }
    }.getOrDefault(false)
    if (!bridgeAvailable) {
        // Leave a record, since nothing else would show that screen readers can't see the app.
        CrashFile.record(
            IllegalStateException("no AccessibilityProvider named $providerName"),
            "screen reader support is off: jdk.accessibility is missing from the packaged runtime",
        )
        // The property is left untouched, so Swing never tries to load a bridge that isn't there.
        return
    }

    val property = "javax.accessibility.assistive_technologies"
    // If the property is unset, orEmpty and the blank filter give an empty list. A value of " a ,
    // ,b" becomes [a, b].
    val current = System.getProperty(property).orEmpty()
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // Guards against listing the bridge twice when it is already configured.
    if (providerName in current) return
    // Existing entries are kept, and the bridge is appended after them.
    System.setProperty(property, (current + providerName).joinToString(","))
}

/**
 * Everything here outlives the main window. The tray, reminders and widget feed keep running while
 * the window is hidden, because only the Window call leaves composition.
 */
@Composable
private fun ApplicationScope.AppRoot() {
    // Sized down to fit whatever monitor we land on.
    val initialSize = clampToScreen(width = 1100, height = 780)
    val windowState = rememberWindowState(
        width = initialSize.width.dp,
        height = initialSize.height.dp,
    )
    // One model for the life of the application, shared by the window, tray, popup and reminders.
    val appModel = remember { AppModel() }

    // Lock at launch if enabled; tell the lock whenever the entitlement changes.
    LaunchedEffect(Unit) { AppLockSettings.lockAtLaunchIfEnabled() }
    val premiumEntitlement = appModel.capabilities.allowsAppLock
    // Keyed on the value, so the lock hears about each change once, not on every recomposition.
    LaunchedEffect(premiumEntitlement) {
        AppLockSettings.entitlementChanged(appModel.capabilities.allowsAppLock)
    }

    // Whether the main window is shown; `--tray` starts with it hidden.
    var windowVisible by remember { mutableStateOf(!startInTray) }

    // Where the Windows tray popup is open, or null while it is closed.
    var popupAt by remember { mutableStateOf<java.awt.Point?>(null) }
    var trayLines by remember { mutableStateOf<List<String>>(emptyList()) }

    // Created once. createOrNull gives null where no tray icon can be made, and every tray use
    // below checks for that.
    val tray = remember {
        // Lets the share action reach the tray it belongs to.
        var trayRef: TrayPresence? = null
        // trayRef exists because onShare is built before createOrNull returns. It is filled in
        // straight after, before any menu action can run.
        val created = TrayPresence.createOrNull(
            iconResource = APP_ICON_RESOURCE,
            tooltip = t("The Long View"),
            onOpen = { windowVisible = true; appModel.syncNow() },
            onQuit = { exitApplication() },
            onLogToday = { windowVisible = true; appModel.syncNow(); appModel.requestToday() },
            onSyncNow = { windowVisible = true; appModel.openSync() },
            onRateApp = { DesktopReports.openStoreReview() },
            onShare = {
                DesktopReports.copyShareText()
                // Confirm the copy.
                trayRef?.notify(
                    t("Share The Long View"),
                    t("Copied. Paste the link anywhere to share."),
                )
            },
            onGetMoreApps = { PremiumLink.open(DesktopReports.websiteUrl) },
            onReportBug = { windowVisible = true; DesktopReportRequest.request(ReportKind.BUG) },
            onSuggestFeature = {
                windowVisible = true
                DesktopReportRequest.request(ReportKind.FEATURE)
            },
            // Only Windows has the popup.
            onPopup = if (DesktopOs.isWindows()) {
                { x, y -> popupAt = java.awt.Point(x, y) }
            } else {
                null
            },
            onUpgrade = { windowVisible = true; appModel.requestUpgrade(source = "tray") },
            onQuickAdd = { amount -> appModel.addToToday(amount) },
        )
        trayRef = created
        created
    }
    // No icon means nothing to hide behind, so the window must stay.
    LaunchedEffect(tray) { if (tray == null) windowVisible = true }

    // Keep the tray's top lines current, refreshed every minute.
    LaunchedEffect(tray, appModel.hasLoggedToday, appModel.capabilities.allowsWidgets, AppLockSettings.isLocked(), appModel.isOnboarded()) {
        val current = tray ?: return@LaunchedEffect
        while (true) {
            // A failure in one refresh is swallowed so the loop keeps going. The delay sits
            // outside, so cancellation still ends the loop.
            runCatching {
                val forecast = appModel.forecast()
                val lines = TrayHeroLines.compute(
                    locked = AppLockSettings.isLocked(),
                    onboarded = appModel.isOnboarded(),
                    allowsWidgets = appModel.capabilities.allowsWidgets,
                    recoveredYears = forecast?.recoveredYears ?: 0.0,
                    lifetimeGoalYears = appModel.lifetimeGoalYears(),
                    todayCigarettes = appModel.effectiveTodayCigarettes(),
                    hasLoggedToday = appModel.hasLoggedToday,
                )
                // The same lines feed the Windows popup.
                trayLines = lines
                current.updateTopLines(lines)
            }
            delay(60_000)
        }
    }
    // With THE_LONG_VIEW_TRAY_POPUP=1, the popup opens by itself shortly after launch.
    LaunchedEffect(tray) {
        // Only the exact value "1" turns this on.
        if (System.getenv("THE_LONG_VIEW_TRAY_POPUP") == "1" && tray != null) {
            // Wait for the tray to be on screen before pointing at it.
            delay(4_000)
            // Just above the taskbar's right edge, where a real right-click lands.
            val screen = java.awt.Toolkit.getDefaultToolkit().screenSize
            // On a 1920x1080 screen this is (1720, 1072).
            popupAt = java.awt.Point(screen.width - 200, screen.height - 8)
        }
    }
    // The upgrade row only makes sense for people who could act on it.
    LaunchedEffect(tray, appModel.isOnboarded(), appModel.isPremium(), appModel.isTrialActive()) {
        // This uses the same rule as showUpgrade in the popup below, so the tray menu and the
        // popup agree.
        tray?.setUpgradeVisible(
            appModel.isOnboarded() && !appModel.isPremium() && !appModel.isTrialActive(),
        )
    }

    // The taskbar theme is read only when this effect runs, that is when the tray or the icon
    // style changes.
    LaunchedEffect(tray, appModel.effectiveTrayIconStyle) {
        // Plain or coloured icon, matched to the taskbar's light or dark theme.
        tray?.setIconStyle(
            plain = appModel.effectiveTrayIconStyle == "plain",
            dark = TaskbarTheme.isDark(),
        )
    }

    // The Windows tray popup, while it is open.
    popupAt?.let { position ->
        TrayPopupWindow(
            position = position,
            lines = trayLines,
            showUpgrade = appModel.isOnboarded() && !appModel.isPremium() &&
                !appModel.isTrialActive(),
            actions = TrayPopupActions(
                onUpgrade = { windowVisible = true; appModel.requestUpgrade(source = "tray") },
                onQuickAdd = { amount -> appModel.addToToday(amount) },
                onLogToday = { windowVisible = true; appModel.syncNow(); appModel.requestToday() },
                onOpenApp = { windowVisible = true; appModel.syncNow() },
                onSyncNow = { windowVisible = true; appModel.openSync() },
                onRateApp = { DesktopReports.openStoreReview() },
                onShare = {
                    DesktopReports.copyShareText()
                    // Confirm the copy.
                    tray?.notify(
                        t("Share The Long View"),
                        t("Copied. Paste the link anywhere to share."),
                    )
                },
                onGetMoreApps = { PremiumLink.open(DesktopReports.websiteUrl) },
                onReportBug = {
                    windowVisible = true
                    DesktopReportRequest.request(ReportKind.BUG)
                },
                onSuggestFeature = {
                    windowVisible = true
                    DesktopReportRequest.request(ReportKind.FEATURE)
                },
                onQuit = { exitApplication() },
            ),
            onDismiss = { popupAt = null },
        )
    }

    // First time only: closing hides to the tray, so tell them how to actually exit.
    var explainedHiding by remember { mutableStateOf(false) }

    // With a tray, the window's close button just hides it. Without one there's nothing
    // to come back to, so it quits.
    val onCloseRequest: () -> Unit = if (tray != null) {
        { windowVisible = false; if (!explainedHiding) {
            // The flag is remembered state, so the notice shows once per run, not once ever.
            explainedHiding = true
            // This is only reached in the branch where tray is not null.
            tray!!.notify(
                t("Still running"),
                t("The Long View is in your system tray so it can remind you. Quit The Long View from there."),
            )
        } }
    } else {
        { exitApplication() }
    }

    // The Windows shell helper: toasts with snooze buttons, and the requests they send
    // back. Started once, lives until exit.
    val windowsHelper = remember {
        // Started inside remember, so exactly one helper process is launched per run.
        WindowsHelper(DesktopAppStateStore.defaultAppDataDirectory()).also { it.start() }
    }

    // Reminders need somewhere to show up: the tray, or Linux's native notifications.
    val reminder = remember(tray) {
        // The scheduler is null only when there is neither a tray nor Linux notifications. In that
        // case the reminder effects below return at once.
        if (tray == null && com.ixdetix.desktop.reminder.LinuxNotify.isAvailable()
                .not()) {
            null
        } else {
            ReminderScheduler(
                appDataDirectory = DesktopAppStateStore.defaultAppDataDirectory(),
                // Tries the Windows helper's toast (with snooze choices) first, then a
                // native Linux notification, then the tray.
                notifier = { title, body ->
                    val now = java.time.Instant.now()
                    val choices = com.ixdetix.domain.NotificationPlanningPolicy
                        .snoozeChoices(
                            now = now,
                            dailyReminderTime = appModel.settings.dailyReminderTime,
                            zoneId = java.time.ZoneId.systemDefault().id,
                        )

                    val posted = windowsHelper.toast(title, body, choices)
                    if (!posted) {
                        // If the toast, the native notification and the tray all fail or are
                        // missing, the reminder is not shown anywhere.
                        val postedNatively =
                            com.ixdetix.desktop.reminder.LinuxNotify.notify(title, body)
                        if (!postedNatively) tray?.notify(title, body)
                    }
                },
            )
        }
    }

    // Requests coming back from the helper's toasts reach the same scheduler the ticker uses.
    LaunchedEffect(reminder) {
        val scheduler = reminder ?: return@LaunchedEffect
        windowsHelper.watchRequests(
            { choice ->
                scheduler.snooze(choice)
                // A snooze chosen from a toast also clears the tray's snooze entries, so they
                // don't linger.
                if (tray != null) tray.offerSnooze(emptyList())
            },
            // Opening from a toast shows the window and syncs.
            {
                windowVisible = true
                appModel.syncNow()
            },
        )
    }

    // The reminder ticker. Runs whenever the scheduler exists, including with no window
    // open.
    LaunchedEffect(reminder) {
        val scheduler = reminder ?: return@LaunchedEffect
        while (true) {
            runCatching {
                // Before onboarding nothing is ticked, but the loop keeps polling so reminders
                // start without a restart.
                if (appModel.isOnboarded()) {
                    val today = appModel.todayKey().value
                    val reminderTime = appModel.settings.dailyReminderTime
                    // tick reports whether a reminder was posted this minute. Snooze entries are
                    // offered only then.
                    val posted = scheduler.tick(
                        ReminderScheduler.Snapshot(
                            reminderTime = reminderTime,
                            loggedToday = appModel.hasLoggedToday,
                            todayKey = today,
                        ),
                    )
                    // Offer snooze buttons when a reminder fires; clear them once the day
                    // is logged.
                    if (posted) {
                        if (tray != null) {
                            // Each choice becomes a title-and-action pair. Picking one snoozes and
                            // then clears the list.
                            tray.offerSnooze(
                                scheduler.snoozeChoices(reminderTime).map { option ->
                                    com.ixdetix.format.Format.snoozeTitle(option) to {
                                        scheduler.snooze(option)
                                        tray.offerSnooze(emptyList())
                                    }
                                },
                            )
                        }
                    } else if (appModel.hasLoggedToday && tray != null) {
                        // Once today is logged, any snooze entries still showing are cleared.
                        tray.offerSnooze(emptyList())
                    }
                }
            }
            delay(60_000)
        }
    }

    // Windows only: keep the widget feed file fresh, once a minute.
    if (DesktopOs.isWindows()) LaunchedEffect(appModel.hasLoggedToday, appModel.capabilities.allowsWidgets, AppLockSettings.isLocked(), appModel.isOnboarded()) {
        while (true) {
            runCatching {
                val forecast = appModel.forecast()
                com.ixdetix.desktop.widget.WidgetFeed.write(
                    appDataDirectory = com.ixdetix.desktop.persistence.DesktopAppStateStore
                        .defaultAppDataDirectory(),
                    snapshot = com.ixdetix.desktop.widget.WidgetFeed.build(
                        locked = AppLockSettings.isLocked(),
                        onboarded = appModel.isOnboarded() && forecast != null,
                        allowsWidgets = appModel.capabilities.allowsWidgets,
                        recoveredYears = forecast?.recoveredYears ?: 0.0,
                        lifetimeGoalYears = appModel.lifetimeGoalYears(),
                        todayCigarettes = appModel.effectiveTodayCigarettes(),
                        hasLoggedToday = appModel.hasLoggedToday,
                        // Only when the check-in countdown is switched on.
                        nextReminderTime = if (CheckInCountdownSettings.isEnabled()) appModel.settings.dailyReminderTime else null,
                    ),
                )
            }
            delay(60_000)
        }
    }

    // Hiding removes the Window from composition and disposes it. Showing it again builds a fresh
    // one from the same window state.
    if (windowVisible) {
        Window(
            onCloseRequest = onCloseRequest,
            state = windowState,
            title = t("The Long View"),
            icon = rememberWindowIcon(),
        ) {
            // Set on the AWT window directly, because the window state carries no minimum size.
            window.minimumSize = Dimension(MIN_WINDOW_WIDTH, MIN_WINDOW_HEIGHT)
            // Give every accessible part of the window that has no name the app's name.
            nameUnnamedParts(window.contentPane, t("The Long View"))
            DisposableEffect(window) {
                val listener = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) = Unit
                    override fun windowLostFocus(e: WindowEvent?) = Unit
                }
                window.addWindowFocusListener(listener)
                onDispose { window.removeWindowFocusListener(listener) }
            }
            LongViewDesktopTheme {
                // Scale text for the user's text-size preference, and lay out in the
                // language's direction.
                val base = LocalDensity.current
                // Only fontScale is replaced. Pixel density stays as the platform reports it, so
                // layout size is unchanged and only text scales.
                CompositionLocalProvider(
                    LocalDensity provides Density(base.density, TextSizeSettings.preset.factor),
                    LocalLayoutDirection provides
                        if (L10n.isRightToLeft()) LayoutDirection.Rtl else LayoutDirection.Ltr,
                ) {
                    // The crash sheet sits above the whole shell, including onboarding.
                    Box {
                        // While locked, mount nothing of the app behind the lock sheet, so an
                        // accessibility snapshot (screen reader) can't read data.
                        if (!AppLockSettings.isLocked()) {
                            // Later Box children draw on top, so AppLockGate comes last and covers
                            // everything that is mounted.
                            Root(appModel)
                        }
                        // The crash and what's-new sheets are also kept out while locked, so
                        // nothing opens over the lock.
                        if (!AppLockSettings.isLocked()) {
                            CrashQuestion()
                            WhatsNewSheetHost()
                        }
                        if (AppLockSettings.isLocked()) AppLockGate()
                    }
                }
            }
        }
    }

    // The at-a-glance recovery window. Only once there's something to show (after
    // setup), and not over the app lock.
    if (appModel.isOnboarded() && appModel.showsMiniWindow && !AppLockSettings.isLocked()) {
        // A forecast can still be null after onboarding. Then no mini window is shown.
        val forecast = appModel.forecast()
        if (forecast != null) {
            MiniWindow(
                recoveredYears = forecast.recoveredYears,
                lifetimeGoalYears = appModel.lifetimeGoalYears(),
                todayCigarettes = appModel.effectiveTodayCigarettes(),
                // Only when the check-in countdown is switched on.
                nextReminderTime = if (CheckInCountdownSettings.isEnabled()) appModel.settings.dailyReminderTime else null,
                hasLoggedToday = appModel.hasLoggedToday,
                iconPainter = rememberWindowIcon(),
                onClose = { appModel.setMiniWindowVisible(false) },
            )
        }
    }
}

@Composable
private fun Root(appModel: AppModel) {
    // The shell appears only after setup, and finishing onboarding switches to it on the next
    // recomposition.
    if (appModel.isOnboarded()) {
        AppShell(appModel)
    } else {
        // isPremium is read through a lambda so onboarding sees it change.
        DesktopOnboardingFlow(
            recoveryWindowError = appModel.savedDataWasUnreadable,
            isPremium = { appModel.isPremium() },
            onStartTrial = { appModel.startTrial() },
            onMarkOneTimeOfferSeen = { appModel.markOneTimeOfferSeen() },
            onFinish = { draft ->
                appModel.completeSetup(draft)
                // Apply the app-lock choice from setup, as far as the app lock is allowed.
                AppLockSettings.applySetupChoice(
                    requested = draft.wantsAppLock,
                    relock = draft.appLockRelock,
                    premium = appModel.capabilities.allowsAppLock,
                )
            },
        )
    }
}

private const val APP_ICON_RESOURCE = "/tray-icon.png"

private const val MIN_WINDOW_WIDTH = 720
private const val MIN_WINDOW_HEIGHT = 560

/**
 * Walks the whole component tree depth first. Every container, including root, is named as well as
 * its leaves.
 */
private fun nameUnnamedParts(root: Container, name: String) {
    fun fill(component: Component) {
        val accessible = component as? Accessible ?: return
        val context = accessible.accessibleContext ?: return
        // Only a null or blank name is replaced. Names already set are kept.
        if (context.accessibleName.isNullOrBlank()) context.accessibleName = name
    }
    fill(root)
    root.components.forEach { child ->
        if (child is Container) nameUnnamedParts(child, name) else fill(child)
    }
}
