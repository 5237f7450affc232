/*
 * Builds the today card as one composable that reads its data from AppModel on each composition
 * and changes it only through checkInToday and the two sheets. A single minute-tick time value
 * feeds both the checked-in flag and the countdown policy, so the time row and the check-in button
 * always agree. A remembered PanelSheet value picks which sheet is drawn after the card: the date
 * and add taps set it, and each sheet's dismiss callback clears it. LimitBar draws a LimitProgress
 * as a pill, and tapArea sends tap tags to Stats only when a tap area is provided.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.CheckInCountdownSettings
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.QuickSelectChip
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.history.DayEditorSheet
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.desktop.rememberMinuteTick
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.Habit
import com.ixdetix.domain.LimitProgress
import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import java.time.Instant
import java.time.ZoneId

/**
 * The today card: date, check-in, the daily limit and today's counts.
 * Counts are read from and written through [appModel]. At most one [PanelSheet] is open at a time.
 */
@Composable
fun TodayPanel(
    appModel: AppModel,
    onSeeLog: () -> Unit,
    onCheckedIn: () -> Unit = {},
    /** Compact mode: hides today's counts, the limit bar and the see-log link. */
    isShort: Boolean = false,
) {
    // Null when the panel is outside a tracked area; every tap handler below passes it to tapArea,
    // which then records nothing.
    val area = LocalTapArea.current
    // Whether the check-in countdown row is shown.
    val checkInCountdownEnabled = CheckInCountdownSettings.isEnabled()
    // Used only to personalise the see-log link; an empty name selects the generic wording.
    val profileName = ProfileName.get()

    // Epoch milliseconds; every time-based value below comes from this one reading, so they cannot
    // disagree within a composition.
    val now = rememberMinuteTick()
    // Which panel sheet is on screen, if any.
    var sheet by remember { mutableStateOf<PanelSheet?>(null) }

    // The same day key drives the date label, every recorded count and both sheets, so they all
    // act on the same day.
    val today = appModel.todayKey()
    // When the next check-in is due; computed without a reminder time when the countdown is off.
    val checkedIn = appModel.hasCheckedInForCountdown(Instant.ofEpochMilli(now))
    // Uses the system default zone, so the due time follows the machine's local clock; a null
    // result means no check-in is ahead.
    val countdownDue = NotificationPlanningPolicy.countdownDue(
        Instant.ofEpochMilli(now),
        if (checkInCountdownEnabled) appModel.settings.dailyReminderTime else null,
        ZoneId.systemDefault().id,
        checkedIn,
    )
    // One label shared by the time row, the check-in button and the practice check-in.
    val checkInTime = Format.timeOfDayLabel(appModel.settings.dailyReminderTime)

    // Tagged as a tour spot so the tour can point at the whole card.
    Card(Modifier.tourSpot(TourSpot.CARD), horizontalAlignment = Alignment.CenterHorizontally) {
        // Tap the date to open the day editor.
        Text(
            "${Format.panelDayLabel(today)} ›",
            Modifier.fillMaxWidth().clickable(role = Role.Button) { tapArea(area, "date_open"); sheet = PanelSheet.DAY }
                .padding(vertical = 12.dp),
            color = Theme.accentInk,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )

        // Time row: TIME LEFT until the check-in and the check-in time, side by side,
        // above the button. Hidden when the countdown is turned off.
        if (checkInCountdownEnabled) {
            // Converts the gap to fractional minutes, e.g. a due time 90 minutes and 30 seconds
            // away gives 90.5. The 0.0 fallback is never displayed, because a null due time shows
            // "Now" instead.
            val minutesLeft = countdownDue?.let { (it.toEpochMilli() - now) / 60_000.0 } ?: 0.0
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp).height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no due time the half reads "Now"; otherwise countdownShort formats the
                // minutes.
                PanelHalf(
                    label = t("TIME LEFT"),
                    value = if (countdownDue == null) t("Now") else countdownShort(minutesLeft),
                    modifier = Modifier.weight(1f),
                )
                // Hairline separator between the two halves, not a third column.
                Box(Modifier.width(1.dp).fillMaxHeight().background(Theme.textSecondary.copy(alpha = 0.2f)))
                // Both halves take weight 1f, so they split the width evenly around the 1dp
                // separator.
                PanelHalf(label = t("CHECK-IN AT"), value = checkInTime, modifier = Modifier.weight(1f))
            }
        }

        val activeTour = LocalTour.current
        // While the tour is on this step, the real PrimaryButton and its checkInToday call are not
        // composed at all.
        if (activeTour != null && activeTour.isOnToday()) {
            PracticeCheckIn(activeTour, checkInTime, Modifier.padding(top = 14.dp))
        } else {
            // True only when today's check-in is still outstanding and the policy reports no
            // future due time.
            val isReady = !checkedIn && countdownDue == null
            // The button label names the time only when the countdown is on, matching the hidden
            // or shown time row.
            PrimaryButton(if (checkInCountdownEnabled) t("Check in %1\$s", checkInTime) else t("Check in"), Modifier.padding(top = 14.dp), isReady, "check_in") {
                // The model is updated first, so onCheckedIn runs after the check-in is stored.
                appModel.checkInToday(); onCheckedIn()
            }
        }

        // ── Today's limit ───────────────────────────────────────────────────
        HorizontalDivider(
            Modifier.padding(top = 18.dp),
            color = Theme.divider.copy(alpha = 0.6f),
        )
        Column(Modifier.fillMaxWidth().padding(top = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(t("TODAY'S LIMIT"), color = Theme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = labelTracking(1.5f))
            // The limit is formatted through L10n.count, so digits follow the active locale.
            Text(
                L10n.count(appModel.todayLimit()),
                color = Theme.textPrimary,
                fontSize = 52.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Theme.displaySerif,
            )
            // A limit of exactly 1 takes the singular noun; 0 and every other value take the
            // plural.
            Text(
                if (appModel.todayLimit() == 1) singularName(appModel.leadingHabit) else pluralText(appModel.leadingHabit),
                color = Theme.textSecondary,
                fontSize = 14.sp,
            )
        }

        // Add-entry link right under the limit; with several tracked habits it uses
        // the generic wording instead of the leading habit's.
        val trackedHabits = appModel.trackedHabits
        // Tapping opens the add sheet by replacing any open sheet, which keeps at most one sheet
        // on screen.
        Text(
            if (trackedHabits.size > 1) t("+ Add a cigarette, pouch or vape") else addWithTimeText(appModel.leadingHabit),
            Modifier.fillMaxWidth().padding(top = 8.dp).clickable(role = Role.Button) { tapArea(area, "log_add"); sheet = PanelSheet.ADD }
                .padding(vertical = 14.dp),
            color = Theme.accentInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )

        // Short mode stops here.
        if (!isShort) {
            // Progress counts only the leading habit against the limit, even when several habits
            // are tracked.
            val progress = LimitProgress(appModel.recordedCount(appModel.leadingHabit, today), appModel.todayLimit())
            // Today's count per tracked habit, then the limit bar and its caption.
            Column(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(t("TODAY'S COUNT"), color = Theme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = labelTracking(1.5f))
                Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // One equally weighted column per tracked habit; a single habit fills the
                    // whole row.
                    for (habit in trackedHabits) {
                        val count = appModel.recordedCount(habit, today)
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                L10n.count(count),
                                color = Theme.textPrimary,
                                fontSize = 46.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // Same rule as the limit label: only a count of exactly 1 is singular.
                            Text(
                                if (count == 1) singularName(habit) else pluralText(habit),
                                color = Theme.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // The bar shows the same leading-habit progress as the caption below it.
                LimitBar(progress, Modifier.padding(top = 12.dp))
                // Multi-habit: the caption names the habit it measures ("Cigarettes: 3 of 10").
                val caption = if (trackedHabits.size > 1) when (appModel.leadingHabit) {
                    Habit.CIGARETTES -> t("Cigarettes: %1\$s", limitCaption(progress))
                    Habit.POUCHES -> t("Pouches: %1\$s", limitCaption(progress))
                    Habit.VAPES -> t("Vapes: %1\$s", limitCaption(progress))
                } else limitCaption(progress)
                Text(caption, Modifier.padding(top = 8.dp), color = Theme.textSecondary, fontSize = 13.sp)
            }

            // ── See the full log ──────────────────────────────────────────────
            // One line when it fits the available width, otherwise the two-line form.
            val seeLogTwoLine = if (profileName.isEmpty()) t("See your\nfull log ›") else t("See %1\$s’s\nfull log ›", profileName)
            // The one-line form is the two-line text with its line break turned into a space, so
            // both forms stay in step when translated.
            val seeLogOneLine = seeLogTwoLine.replace('\n', ' ')
            val seeLogStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            val seeLogMeasurer = rememberTextMeasurer()
            BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 14.dp)) {
                // Measured unwrapped on a single line in pixels and compared with the pixel
                // maxWidth; e.g. 340px of text in 320px of space falls back to the two-line form.
                val oneLineWidth = seeLogMeasurer.measure(seeLogOneLine, seeLogStyle, softWrap = false, maxLines = 1).size.width
                val text = if (oneLineWidth <= constraints.maxWidth) seeLogOneLine else seeLogTwoLine
                Text(
                    text,
                    Modifier.fillMaxWidth().clickable(role = Role.Button) { tapArea(area, "see_log"); onSeeLog() }
                        .padding(vertical = 10.dp),
                    color = Theme.accentInk,
                    textAlign = TextAlign.Center,
                    style = seeLogStyle,
                )
            }
        }
    }

    // The context-bound sheets — only one may be open on the panel.
    when (sheet) {
        // Dismissing resets the state to null, which removes the sheet on the next composition.
        PanelSheet.ADD -> AddToDaySheet(appModel, today) { sheet = null }
        // Opened by tapping the date; it edits the same day key shown in the header.
        PanelSheet.DAY -> DayEditorSheet(appModel, today) { sheet = null }
        null -> Unit
    }
}

/** One half (time left / check-in at) of the today-panel time row. */
@Composable
private fun PanelHalf(label: String, value: String, modifier: Modifier) {
    // The caller's modifier carries the weight, so the half's width is set by the row.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Labels are smaller and tracked wider than the value beneath them.
        Text(label, color = Theme.textSecondary, fontSize = 11.sp, letterSpacing = labelTracking(1.2f))
        Text(
            value,
            color = Theme.textPrimary,
            fontSize = 30.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
            lineHeight = 36.sp,
        )
    }
}

/** "N of L" caption under the limit bar, spelling out what is left or over. */
private fun limitCaption(p: LimitProgress): String =
    if (p.isOver) t("%1\$d of %2\$d, %3\$d over", p.count, p.limit, p.over)
    else t("%1\$d of %2\$d, %3\$d left", p.count, p.limit, p.left)

/** Pill-shaped progress bar with an optional thin marker. */
@Composable
fun LimitBar(progress: LimitProgress, modifier: Modifier = Modifier) {
    // The track turns warm once the count passes the limit, while the fill stays in the accent
    // colour.
    val track = if (progress.isOver) Theme.warm.copy(alpha = 0.35f) else Theme.accent.copy(alpha = 0.14f)
    BoxWithConstraints(modifier.fillMaxWidth().padding(horizontal = 28.dp).height(9.dp)) {
        // Boxes are stacked in order, so the track is drawn first, the fill on top of it, and the
        // marker last.
        Box(Modifier.fillMaxWidth().height(9.dp).clip(RoundedCornerShape(50)).background(track))
        // Fill width is the fraction times the full width, e.g. filled 0.3 on a 200dp bar gives
        // 60dp.
        Box(Modifier.width(maxWidth * progress.filled.toFloat()).height(9.dp).clip(RoundedCornerShape(50)).background(Theme.accent))
        progress.marker?.let { marker ->
            Box(
                Modifier.offset(x = maxWidth * marker.toFloat() - 1.dp).width(2.dp).height(16.dp).background(Theme.textPrimary),
            )
        }
    }
}

/** Records a tap on [tag] when the panel is shown inside a tracked area. */
private fun tapArea(area: String?, tag: String) {
    // Taps outside a tracked area are not recorded.
    if (area != null) {
        Stats.tap(area, tag)
    }
}

/*
 * Private enum naming two panel sheets, add and day, usable only within this file.
 */
private enum class PanelSheet { ADD, DAY }

/** The habit's unit for a count of one: "cigarette", "pouch", "vape". */
fun singularName(habit: Habit): String = when (habit) {
    Habit.CIGARETTES -> t("cigarette")
    Habit.POUCHES -> t("pouch")
    Habit.VAPES -> t("vape")
}

/** The habit's unit for any other count: "cigarettes", "pouches", "vapes". */
fun pluralText(habit: Habit): String = when (habit) {
    Habit.CIGARETTES -> t("cigarettes")
    Habit.POUCHES -> t("pouches")
    Habit.VAPES -> t("vapes")
}

/** The panel's add link for a single tracked habit. */
fun addWithTimeText(habit: Habit): String = when (habit) {
    Habit.CIGARETTES -> t("+ Add a cigarette")
    Habit.POUCHES -> t("+ Add a pouch")
    Habit.VAPES -> t("+ Add a vape")
}

/** n with the habit's unit, by the panel's rule: only exactly 1 is singular ("1 pouch", "3 pouches"). */
fun Habit.counted(n: Int): String = "${L10n.count(n)} " + if (n == 1) singularName(this) else pluralText(this)

/** Adds entries to [day] at the current time: which habit (when several are tracked) and how many. */
@Composable
fun AddToDaySheet(appModel: AppModel, day: DayKey, onDismiss: () -> Unit) {
    val habits = appModel.trackedHabits
    var habit by remember { mutableStateOf(appModel.leadingHabit) }
    var count by remember { mutableDoubleStateOf(1.0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(t("Add"), enabled = count >= 1.0, tag = "add_save") {
                appModel.addEntries(habit, count.toInt(), Instant.now(), day)
                onDismiss()
            }
        },
        dismissButton = { TextLinkButton(t("Cancel"), onDismiss) },
        title = { Text(habit.counted(count.toInt()), color = Theme.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (habits.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (h in habits) QuickSelectChip(pluralText(h), h == habit) { habit = h }
                    }
                }
                CigaretteCountStepper(count, { count = it }, habit = habit, tag = "add_count")
            }
        },
        containerColor = Theme.background,
    )
}
