/*
 * Builds the desktop app's top-level Compose shell: it holds the selected tab, the Settings and
 * craving flags, and layers the coach-mark tour, banners and every modal on top of the main
 * content. Most state lives in AppModel, and the shell reads its flags each composition to decide
 * which dialog shows. LaunchedEffect loops poll for trial notices every minute and for feedback
 * popups every 30 seconds. Several gates check each other's flags, so the tour, login-item prompt
 * and feedback popup wait until no upgrade, offer or update sheet is showing. While the graduation
 * screen shows it replaces everything else.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.graduation.GraduationScreen
import com.ixdetix.desktop.history.ProgressScreen
import com.ixdetix.desktop.money.MoneyScreen
import com.ixdetix.desktop.onboarding.FirstOfferFlow
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.onboarding.fillFromSaved
import com.ixdetix.desktop.onboarding.rememberWebPrices
import com.ixdetix.desktop.premium.OfferMode
import com.ixdetix.desktop.premium.UpgradeDialog
import com.ixdetix.desktop.report.DesktopFeedbackRequest
import com.ixdetix.desktop.report.FeedbackDialogHost
import com.ixdetix.desktop.report.FeedbackPrompt
import com.ixdetix.desktop.report.ReviewPageHost
import com.ixdetix.desktop.settings.SettingsScreen
import com.ixdetix.desktop.settings.SyncSetupDialog
import com.ixdetix.desktop.today.CravingDialog
import com.ixdetix.desktop.today.CravingsScreen
import com.ixdetix.desktop.today.FirstDayTourOverlay
import com.ixdetix.desktop.today.LocalTour
import com.ixdetix.desktop.today.TodayScreen
import com.ixdetix.desktop.today.TourCraving
import com.ixdetix.desktop.today.TourModel
import com.ixdetix.desktop.today.TourSpot
import com.ixdetix.desktop.today.TourStep
import com.ixdetix.desktop.today.tourSpot
import com.ixdetix.desktop.update.UpdateOffer
import com.ixdetix.desktop.update.UpdateOfferDialog
import com.ixdetix.desktop.whatsnew.isWhatsNewShowing
import com.ixdetix.domain.ReverseTrial
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import com.ixdetix.license.PlanKind
import kotlinx.coroutines.delay

/**
 * Read once when the file's top-level values are first used. The property value is matched
 * case-insensitively against Tab entry names, so -Dthelongview.initialTab=cravings selects
 * Tab.CRAVINGS, and a missing or unknown value falls back to Tab.TODAY.
 */
private val initialTab =
    Tab.entries.firstOrNull { it.name.equals(System.getProperty("thelongview.initialTab"), ignoreCase = true) }
        ?: Tab.TODAY
/**
 * The nullable String equals extension returns false for an unset property, so Settings opens at
 * launch only when the property is SETTINGS in any letter case.
 */
private val initialSettings = System.getProperty("thelongview.initialTab").equals("SETTINGS", ignoreCase = true)

/**
 * Draws the shell for one AppModel and routes every dialog's callbacks back into it; the order of
 * the blocks below sets which layers are drawn over which.
 */
@Composable
fun AppShell(appModel: AppModel) {
    // remember keeps the launch values across recompositions, so the system property only sets the
    // first tab.
    var tab by remember { mutableStateOf(initialTab) }
    var showSettings by remember { mutableStateOf(initialSettings) }
    var showCraving by remember { mutableStateOf(false) }

    DisposableEffect(showCraving) {
        // An open craving sheet keeps the feedback prompt from showing over it
        if (showCraving) {
            FeedbackPrompt.isOtherSheetOpen = true
        }
        // onDispose sees the value from the run that set the flag, so going from true to false
        // clears it, while a run with false clears nothing.
        onDispose {
            if (showCraving) FeedbackPrompt.isOtherSheetOpen = false
        }
    }

    LaunchedEffect(Unit) { appModel.noteAppOpen() }
    // Fires on the first composition and again on every tab change, sending the lowercased name,
    // e.g. "today".
    LaunchedEffect(tab) { Stats.track("screen_opened", mapOf("tab" to tab.name.lowercase())) }

    // A today request (token > 0) returns to the Today tab and closes Settings.
    LaunchedEffect(appModel.todayRequestToken) {
        // Keyed on the token, so each new token value triggers again; the starting value of 0
        // never switches tabs.
        if (appModel.todayRequestToken > 0) {
            tab = Tab.TODAY
            showSettings = false
        }
    }

    // Quiet update check on launch.
    val updates = remember { UpdateOffer() }
    LaunchedEffect(Unit) { updates.checkQuietly() }

    // The graduation screen replaces the whole shell while it shows.
    var showGraduation by remember { mutableStateOf(false) }
    // Only turns the screen on; it is turned off by the graduation screen's own callback after the
    // announcement is marked.
    LaunchedEffect(appModel.shouldAnnounceGraduation) {
        if (appModel.shouldAnnounceGraduation) showGraduation = true
    }
    if (showGraduation) {
        GraduationScreen(appModel) {
            appModel.markGraduationAnnounced()
            showGraduation = false
        }
        // Returning here leaves everything below out of composition, so the tour, dialogs and
        // polling loops are not shown or are cancelled while graduation shows.
        return
    }

    // ---- The desktop coach-mark tour ----
    val tour = remember { TourModel() }

    // Recomputed each composition; the tour needs a first-day card, the Today tab, and no
    // Settings, upgrade, offer, trial notice, update, undecided login-item prompt or What's New
    // sheet on screen.
    val canStartTour = appModel.isFirstDayCardDue && appModel.isOnboarded && tab == Tab.TODAY && !showSettings
                       && !appModel.showUpgradePrompt && !appModel.isShowingExistingOffer
                       && appModel.pendingTrialNotice == ReverseTrial.Notice.NONE && !updates.isShowing
                       && (!LoginItem.isSupported || LoginItem.isDecided) && !isWhatsNewShowing
    LaunchedEffect(canStartTour) {
        if (canStartTour) {
            // If any condition turns false during this wait, the key changes, the coroutine is
            // cancelled and the tour never starts.
            delay(800)
            // Closing the tour also dismisses the first-day card, so canStartTour stays false
            // afterwards.
            tour.start(onEnd = {
                Stats.tap("first_day", "tour_close")
                appModel.dismissFirstDayCard()
            })
        }
    }
    // A tour step that embeds the craving view moves the shell to the Cravings tab.
    LaunchedEffect(tour.embedsCraving) {
        if (tour.embedsCraving) tab = Tab.CRAVINGS
    }
    LaunchedEffect(tab, showSettings) {
        // tour.step is read only when the tab or Settings flag changes; leaving Cravings outside
        // the TIMER step, or opening Settings, ends the embedding.
        val allowed = tab == Tab.CRAVINGS || tour.step == TourStep.TIMER
        if (!allowed || showSettings) tour.embedsCraving = false
    }

    // LocalTour hands the same TourModel to the screens and the tour overlay.
    CompositionLocalProvider(LocalTour provides tour) {
    // Box stacks its children, so the overlay composed after the Row draws over it.
    Box {
        Row(Modifier.fillMaxSize().background(Theme.background)) {
            // In onSelect, Settings closes and the tour closes before tab changes.
            Sidebar(
                selected = tab.takeIf { !showSettings },
                isSettingsOpen = showSettings,
                onSelect = {
                    showSettings = false; // selecting a tab leaves Settings' detail
                    tour.close() // close the first-day tour on any tab tap
                    tab = it
                },
                onSettings = { tour.close(); showSettings = true }, // gear → settings detail
            )
            // The content area takes the remaining width and the full height.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // For example, tab TODAY gives "today", and an open Settings gives "settings"
                // whatever the tab.
                val currentSurface = if (showSettings) "settings" else tab.name.lowercase()
                // Lets the content start the craving capture flow.
                val startCraving = remember { { showCraving = true } }
                // Only the content area gets these values, because the sidebar and overlay sit
                // outside this provider.
                CompositionLocalProvider(
                    LocalTapArea provides currentSurface,
                    LocalStartCraving provides startCraving,
                ) {
                    // The lambdas read state at call time and write it back, in this order:
                    // settings getter, tab getter, tab setter, settings setter, graduation setter.
                    appShellContent(appModel, updates, tour, { showSettings }, { tab }, { tab = it }, { showSettings = it }, { showGraduation = it }) }
            }
        }
        // The first-day orientation tour draws atop the whole shell (sidebar included).
        FirstDayTourOverlay(tour)
    }
    }

    // Closing records the outcome, resisted or not plus the trigger, before hiding the dialog,
    // which also brings the main window back through the DisposableEffect above.
    if (showCraving) {
        CravingDialog(
            onDone = { resisted, trigger ->
                appModel.recordCraving(resisted, trigger)
                showCraving = false
            },
            photoBytes = appModel.shownPhotoBytes,
            reason = appModel.reasonCaption,
            habit = appModel.leadingHabit,
        )
    }

    // ---- Banners, each tagged with its tap area ----
    CompositionLocalProvider(LocalTapArea provides "update") {
        UpdateOfferDialog(updates)
    }
    CompositionLocalProvider(LocalTapArea provides "feedback") {
        FeedbackDialogHost()
    }
    CompositionLocalProvider(LocalTapArea provides "review") {
        ReviewPageHost()
    }

    // ---- Feedback collection ----
    var trialNoticePreview by remember { mutableStateOf(false) }
    // Covers all three upgrade surfaces; trialNoticePreview here holds the value from the previous
    // composition, because it is reassigned further down.
    val upgradeScreenShowing = appModel.showUpgradePrompt || appModel.isShowingExistingOffer || trialNoticePreview
    LaunchedEffect(upgradeScreenShowing) {
        if (upgradeScreenShowing) FeedbackPrompt.noteUpgradeScreenShown()
    }
    // Refreshed every composition so the feedback prompt always knows the current tab.
    SideEffect {
        FeedbackPrompt.currentScreen = tab.name.lowercase()
    }
    // While the window is active and onboarding is done, check every 30 seconds whether a feedback
    // popup is due, but only when no other sheet is showing.
    val windowActive = FeedbackPrompt.isWindowActive
    val currentUpgradeScreenShowing by rememberUpdatedState(upgradeScreenShowing)
    LaunchedEffect(windowActive, appModel.isOnboarded) {
        // windowActive is captured when the effect starts and restarts it when it changes, while
        // isOnboarded is read again on every pass of the loop.
        while (windowActive && appModel.isOnboarded) {
            val settled = !showGraduation && !(currentUpgradeScreenShowing) &&
                    !(updates.isShowing) &&
                    !DesktopFeedbackRequest.isPending && !FeedbackPrompt.isOtherSheetOpen
            if (settled) {
                // popupDue returns null when no stage is due; a due stage with day 3 requests
                // feedback tagged "day3" along with the current tab.
                FeedbackPrompt.popupDue(Stats.installAtMillis())?.let { stage ->
                    DesktopFeedbackRequest.request("day${stage.day}", tab.name.lowercase())
                }
            }
            // The first check runs straight away and later checks follow every 30 seconds.
            delay(30_000)
        }
    }

    // Offers the existing-user special offer once when it is due.
    LaunchedEffect(appModel.isOnboarded) {
        // Runs again whenever isOnboarded changes, so a user who finishes onboarding gets the
        // check without a restart.
        appModel.offerExistingOnceIfDue()
    }

    // Reverse-trial notice: re-read every minute (for non-premium users an env override can force
    // one), then send the trial snapshot.
    var trialNotice by remember { mutableStateOf(ReverseTrial.Notice.NONE) }
    LaunchedEffect(Unit) {
        while (true) {
            // The override is ignored for premium users. valueOf is case-sensitive and throws on
            // unknown names, which runCatching turns into null, so "ENDED" forces Notice.ENDED
            // while "ended" falls back to the pending notice.
            val forced = if (appModel.isPremium) null
                         else System.getenv("THE_LONG_VIEW_TRIAL_NOTICE")
                ?.let { runCatching { ReverseTrial.Notice.valueOf(it) }.getOrNull() }
            // The loop never ends while the shell is composed, so the notice and snapshot refresh
            // every 60 seconds.
            trialNotice = forced ?: appModel.pendingTrialNotice
            appModel.sendTrialSnapshot()
            delay(60_000)
        }
    }
    // Reassigned on every composition; the notice gives way while the upgrade prompt is showing
    // and returns once it closes, if still pending.
    trialNoticePreview = trialNotice != ReverseTrial.Notice.NONE && !appModel.showUpgradePrompt

    // Debug hook: THE_LONG_VIEW_CHECKOUT_PANEL renders the named checkout panel.
    System.getenv("THE_LONG_VIEW_CHECKOUT_PANEL")?.takeIf { it.isNotBlank() }?.let {
        com.ixdetix.desktop.premium.DebugCheckoutPanel(it)
    }

    // The trial notice, shown as an upgrade dialog; closing it marks the notice shown.
    if (trialNoticePreview) {
        // The notice is captured so close marks the one actually shown, even if the loop replaces
        // trialNotice meanwhile.
        val notice = trialNotice
        // Shared by close, later and buy, so every way out marks the notice shown and clears it,
        // which hides this dialog.
        val close = {
            appModel.markTrialNoticeShown(notice)
            trialNotice = ReverseTrial.Notice.NONE
        }
        // An ENDED notice uses the LATER offer mode; any other notice uses DAY_THREE.
        UpgradeDialog(
            onClose = close,
            accountEmail = appModel.linkedAccountEmail,
            isSignedIn = appModel.isSignedIn,
            shownPhotoBytes = appModel.shownPhotoBytes,
            reasonCaption = appModel.reasonCaption,
            offerMode = if (notice == ReverseTrial.Notice.ENDED) OfferMode.LATER else OfferMode.DAY_THREE,
            offerHistory = appModel.offerHistory,
            premiumUsage = Stats.premiumUsage(),
            goalLabel = Format.durationYears(appModel.lifetimeGoalYears()),
            onSignIn = {
                close()
                showSettings = true
            },
            onBuy = {
                close()
                appModel.refreshPremiumAfterPurchase()
            },
            onCardTrial = { appModel.markCardTrialUsed() },
        )
    }

    // A pending upgrade prompt is presented after a short pause.
    LaunchedEffect(appModel.isUpgradePromptPending, appModel.showUpgradePrompt) {
        // The 900 ms wait is cancelled if either key changes first, e.g. when the prompt is
        // already presented by another path.
        if (appModel.isUpgradePromptPending && !appModel.showUpgradePrompt) {
            delay(900)
            appModel.presentPendingUpgradePrompt()
        }
    }

    // The existing-user offer reuses the first-offer flow.
    if (appModel.isShowingExistingOffer) {
        // The draft is built and filled from saved data once per appearance of the offer, so edits
        // survive recomposition.
        val onboarding = remember { OnboardingDraft().also { it.fillFromSaved(appModel) } }
        LaunchedEffect(Unit) { Stats.track("one_time_offer_shown", mapOf("audience" to "existing")) }
        // The Boolean says whether a plan was bought; dismissing the flow passes false.
        val closeExisting: (Boolean) -> Unit = { bought ->
            appModel.dismissExistingUserOffer(bought)
        }
        Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.TopStart) {
            // null shows only the offer flow; a picked plan layers the upgrade dialog on top, and
            // its plain close clears the plan and returns to the flow.
            var buying by remember { mutableStateOf<PlanKind?>(null) }
            FirstOfferFlow(
                draft = onboarding,
                hasLifeForecast = appModel.hasLifeForecast,
                habit = appModel.leadingHabit,
                prices = rememberWebPrices(),
                onTrialStarted = { appModel.startTrial() },
                onBuy = { kind -> buying = kind },
                onGotIt = { closeExisting(false) },
            )
            // A picked plan opens the upgrade dialog straight on that plan.
            buying?.let { kind ->
                com.ixdetix.desktop.premium.UpgradeDialog(
                    forcedPlan = kind,
                    initialCardIntent = true,
                    skipPlanPicker = true,
                    onSignIn = {
                        buying = null
                        appModel.dismissExistingUserOffer(false)
                        showSettings = true
                    },
                    onBuy = {
                        buying = null
                        appModel.dismissExistingUserOffer(true)
                    },
                    onClose = { buying = null },
                    accountEmail = appModel.linkedAccountEmail,
                    isSignedIn = appModel.isSignedIn,
                    shownPhotoBytes = appModel.shownPhotoBytes,
                    reasonCaption = appModel.reasonCaption,
                    goalLabel = Format.durationYears(appModel.lifetimeGoalYears()),
                )
            }
        }
    }

    // The upgrade prompt.
    if (appModel.showUpgradePrompt) {
        // On close, the source is read before dismissing; prompts from use_prompt_3 or
        // milestone_push schedule a milestone follow-up when the user is still not premium. A
        // tapped feature switches the offer mode to TAPPED_FEATURE.
        UpgradeDialog(
            onSignIn = {
                appModel.dismissUpgradePrompt()
                showSettings = true
            },
            onBuy = {
                appModel.dismissUpgradePrompt()
                appModel.refreshPremiumAfterPurchase()
            },
            onClose = {
                val fromMilestone = appModel.upgradeSource == "use_prompt_3" || appModel.upgradeSource == "milestone_push"
                appModel.dismissUpgradePrompt()
                if (fromMilestone && !appModel.isPremium) { appModel.scheduleMilestoneFollowUp() }
            },
            accountEmail = appModel.linkedAccountEmail,
            isSignedIn = appModel.isSignedIn,
            shownPhotoBytes = appModel.shownPhotoBytes,
            offerMode = if (appModel.upgradeFeature != null) OfferMode.TAPPED_FEATURE else OfferMode.LATER,
            offerHistory = appModel.offerHistory,
            tappedFeature = appModel.upgradeFeature,
            onCardTrial = { appModel.markCardTrialUsed() },
            reasonCaption = appModel.reasonCaption,
            goalLabel = Format.durationYears(appModel.lifetimeGoalYears()),
            appModel = appModel,
        )
    }

    // First-open login-item prompt: only where login items are supported, after onboarding, with no
    // upgrade sheet, existing-user offer or update showing, and before any earlier decision.
    if (LoginItem.isSupported && appModel.isOnboarded && !LoginItem.isDecided &&
        !upgradeScreenShowing && !appModel.isShowingExistingOffer && !updates.isShowing) {
        // Kept only while this block stays composed; the prompt disappears once any of its
        // conditions fails.
        var keepSelected by remember { mutableStateOf(true) } // on by default
        // The tour's canStartTour waits for LoginItem.isDecided where login items are supported,
        // so this prompt and the tour never overlap.
        AlertDialog(
            onDismissRequest = { LoginItem.update(false) }, // dismissing turns it off
            title = { Text("Run invisibly in the background?") },
            text = {
                Column {
                    Text("Quit when you want — The Long View keeps running as a menu-bar coach and finds you while you're still busy. Either way, nothing ever opens by itself.")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Switch(checked = keepSelected, onCheckedChange = { keepSelected = it })
                        Text("Keep running in the background", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(onClick = { LoginItem.update(keepSelected) }, colors = ButtonDefaults.buttonColors(containerColor = Theme.accent)) {
                    // White text on the Theme.accent container.
                    Text(if (keepSelected) "Keep running" else "Off", color = Color.White) // label follows the switch
                }
            },
            containerColor = Theme.cardBackground,
        )
    }

    // The sync set-up dialog.
    if (appModel.showSyncSetup) {
        // Closing only clears the model flag that shows the dialog.
        SyncSetupDialog { appModel.showSyncSetup = false }
    }
}

/**
 * The content area: Settings while it is open, else the selected tab's screen. While the tour
 * embeds a craving, the tour's own craving replaces the Cravings screen.
 */
@Composable
private fun appShellContent(
    appModel: AppModel,
    updates: UpdateOffer,
    tour: TourModel,
    isSettingsOpen: () -> Boolean,
    tab: () -> Tab,
    setTab: (Tab) -> Unit,
    setSettingsOpen: (Boolean) -> Unit,
    setShowingGraduation: (Boolean) -> Unit,
) {
    if (isSettingsOpen()) {
        SettingsScreen(appModel, updates, onSeeFinish = { setShowingGraduation(true) })
    } else when (tab()) {
        Tab.TODAY -> TodayScreen(appModel, onSeeJourney = { setTab(Tab.PROGRESS) })
        Tab.PROGRESS -> ProgressScreen(appModel, onOpenMoney = { setTab(Tab.MONEY) })
        Tab.MONEY -> MoneyScreen(appModel, onOpenSettings = { setSettingsOpen(true) })
        Tab.CRAVINGS -> if (tour.embedsCraving) {
            TourCraving(appModel, onClose = { tour.embedsCraving = false })
        } else CravingsScreen(appModel)
    }
}

/*
 * Builds the desktop app's left navigation column from every Tab entry plus a fixed settings row.
 * The caller owns all state: it passes in the selected tab and whether settings is open, and gets
 * choices back through onSelect and onSettings. Each tap is logged with Stats.tap before its
 * callback runs.
 */
// Navigation column: a scrollable list of tab items, then a divider and the settings row.
@Composable
private fun Sidebar(
    selected: Tab?,
    isSettingsOpen: Boolean,
    onSelect: (Tab) -> Unit,
    onSettings: () -> Unit,
) {
    // IntrinsicSize.Max sizes the column to its widest child, and widthIn clamps that to between
    // 200 and 320 dp.
    Column(
        modifier =
            Modifier
                .tourSpot(TourSpot.NAV)
                .widthIn(min = 200.dp, max = 320.dp)
                .width(IntrinsicSize.Max)
                .fillMaxHeight()
                .background(Theme.cardBackground)
                .border(BorderStroke(1.dp, Theme.divider))
                .padding(horizontal = 12.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this inner column all leftover height, which keeps the divider and
        // settings row at the bottom. verticalScroll lets the tabs scroll when they overflow.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TlvSidebarIcon(modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(12.dp))

            // When selected is null, no tab is highlighted. Each tap is logged under "tabs" with
            // the enum name in lowercase.
            Tab.entries.forEach { tab ->
                SidebarItem(
                    tab = tab,
                    isSelected = tab == selected,
                    onClick = {
                        Stats.tap("tabs", tab.name.lowercase())
                        onSelect(tab)
                    },
                )
            }
        }

        // The divider and settings row sit outside the scrolling area, so they stay visible. Their
        // highlight comes only from isSettingsOpen, apart from selected.
        HorizontalDivider(color = Theme.divider)
        SidebarRow(
            icon = Icons.Outlined.Settings,
            label = t("Settings"),
            isSelected = isSettingsOpen,
            onClick = {
                Stats.tap("tabs", "settings")
                onSettings()
            },
        )
    }
}

/*
 * Draws sidebar navigation entries. SidebarItem passes a Tab's icon and label to SidebarRow, which
 * draws the row and styles it from isSelected. The caller owns the selection state and gets each
 * click through onClick.
 */
/**
 * Shows one Tab as a sidebar row.
 */
@Composable
private fun SidebarItem(tab: Tab, isSelected: Boolean, onClick: () -> Unit) {
    SidebarRow(tab.icon, tab.label, isSelected, onClick)
}

/// One selectable sidebar entry: an icon and a single-line label, highlighted
/// with the accent colour while selected.
@Composable
private fun SidebarRow(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // A selected row gets the accent at 14% opacity; an unselected row has no fill.
    val bg = if (isSelected) Theme.accent.copy(alpha = 0.14f) else Color.Transparent
    // The icon tint and the text colour share this one value, so both switch together.
    val content = if (isSelected) Theme.accentInk else Theme.textSecondary
    // Keyed on label, so the semantics lambda is rebuilt only when the label changes, and the row
    // is announced by its label.
    val rowDescription = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
        { contentDescription = label }
    }
    // The clip comes before the background so the fill follows the rounded corners. The padding
    // comes after selectable, so the padded area also takes clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .selectable(
                selected = isSelected,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .semantics(properties = rowDescription)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the row's semantics already carry the label.
        Icon(icon, contentDescription = null, tint = content)
        // The label never wraps, so it stays on one line even when it is too long to fit.
        Text(
            label,
            color = content,
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
    }
}
