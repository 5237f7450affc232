package com.ixdetix.desktop.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.plan.QuitPlanDialog
import com.ixdetix.desktop.share.ShareCard
import com.ixdetix.desktop.share.ShareCardDialog
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.Habit
import com.ixdetix.domain.NicotineReplacement
import java.util.prefs.Preferences

/**
 * Today: the day's counts, the craving, quit plan, caption, share and health timeline dialogs, and a two-column
 * layout of the hero pane and the progress pane.
 */
@Composable
fun TodayScreen(appModel: AppModel) {
    // Today's cigarette count, seeded from the model's starting count.
    var todayCount by remember { mutableDoubleStateOf(appModel.startingTodayCount()) }
    var todayExtras by remember { mutableStateOf<Map<Habit, Double>>(emptyMap()) }
    // Nicotine replacement use today, keyed by replacement.
    var todayReplacements by remember { mutableStateOf<Map<NicotineReplacement, Double>>(emptyMap()) }
    val ledger = appModel.ledger
    // Keys compare by equality, so replacements are re-read only when the ledger value changes.
    // The list starts empty until this runs.
    LaunchedEffect(ledger) { todayReplacements = appModel.todayReplacements() }
    // Tracked extras follow the profile's list and are re-read on each new reading.
    LaunchedEffect(appModel.profile?.extras, appModel.effectiveTodayCigarettes()) {
        // Today's count per tracked extra habit.
        todayExtras = (appModel.profile?.extras ?: emptyList()).associate { it.habit to appModel.effectiveTodayCount(it.habit) }
    }
    // Re-seed the count whenever the day's reading or its plan-target flag changes.
    LaunchedEffect(appModel.effectiveTodayCigarettes(), appModel.todayCountIsPlanTarget) {
        // This overwrites any local change to the count whenever the reading or the plan-target
        // flag changes. The remember seed alone would run only once.
        todayCount = appModel.startingTodayCount()
    }
    var photoError by remember { mutableStateOf<String?>(null) }
    var isPhotoLoading by remember { mutableStateOf(false) }
    var isShowingQuitPlan by remember { mutableStateOf(false) }
    var isShowingShare by remember { mutableStateOf(false) }
    var isShowingHealthTimeline by remember { mutableStateOf(false) }
    var isShowingCraving by remember { mutableStateOf(false) }
    // The trigger is recorded only when the craving was resisted. A dismissal that was not
    // resisted just closes the dialog.
    if (isShowingCraving) {
        CravingDialog(
            photoBytes = appModel.photoBytes,
            reasonCaption = appModel.reasonCaption,
            onDismiss = { resisted: Boolean, trigger: CravingTrigger ->
                isShowingCraving = false
                if (resisted) appModel.resistCrave(trigger)
            },
        )
    }
    var newMilestone by remember { mutableStateOf<Milestone?>(null) }

    // Display prefs (persisted across launches) for the hero-photo controls.
    val scope = rememberCoroutineScope()
    // Java user preferences persist per OS user across launches, so these keys outlive the app
    // session.
    val displayPrefs = remember { Preferences.userRoot().node("com/ixdetix/desktop/display") }
    // Missing keys fall back to a shown background and a scrim of 0.5.
    var heroPhotoBackground by remember { mutableStateOf(displayPrefs.getBoolean("heroPhotoBackground", true)) }
    var heroPhotoScrim by remember { mutableStateOf(displayPrefs.getFloat("heroPhotoScrim", 0.5f)) }
    // Ink colour for text drawn over the hero photo.
    var heroPhotoInk by remember { mutableStateOf(PhotoInk.current()) }
    var isEditingCaption by remember { mutableStateOf(false) }

    if (isShowingQuitPlan) {
        QuitPlanDialog(appModel, onDismiss = { isShowingQuitPlan = false })
    }
    if (isEditingCaption) {
        // Clearing passes null to the model, while saving passes the edited text as it stands.
        ReasonCaptionDialog(
            initial = appModel.reasonCaption ?: "",
            onSave = { caption ->
                appModel.updateReasonCaption(caption)
                isEditingCaption = false
            },
            onClear = {
                appModel.updateReasonCaption(null)
                isEditingCaption = false
            },
            onDismiss = { isEditingCaption = false },
        )
    }
    if (isShowingShare) {
        // Available cards are recomputed on every recomposition while the dialog is open. A null
        // forecast counts as 0.0 recovered years.
        val cards = ShareCard.available(
            appModel.forecast()?.recoveredYears ?: 0.0,
            appModel.lifetimeGoalYears(),
            appModel.ledger.totalSmokeFreeDays,
        )
        ShareCardDialog(available = cards, onDismiss = { isShowingShare = false })
    }
    if (isShowingHealthTimeline) {
        HealthTimelineDialog(
            todayIndex = appModel.ledger.totalSmokeFreeDays,
            days = appModel.ledger.smokeFreeDaysAscending,
            onDismiss = { isShowingHealthTimeline = false },
        )
    }

    // The leading column holds the hero photo pane, the trailing column today's counts, quit plan and milestones.
    AdaptiveTwoColumn(leading = { pane, padding -> TodayPrimaryPane(appModel, pane, padding) }) { pane, padding ->
        TodaySecondaryPane(
            appModel, todayCount, isShowingQuitPlan, newMilestone, todayExtras, todayReplacements, pane, padding
        )
    }
}
