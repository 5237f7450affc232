/*
 * Shows a small, always-on-top, undecorated window with the win-back hero and today's habit
 * figure. MiniWindow sizes the window from the text-size preset and opens it at the top-right
 * corner. It then supplies a density whose font scale is that preset, wraps everything in a drag
 * area, and hands its inputs to MiniWindowContent. MiniWindowContent builds the hero, today value
 * and check-in countdown from Format and NotificationPlanningPolicy, and recomputes the countdown
 * whenever the minute tick changes. Label gives both columns the same small caption style.
 */
package com.ixdetix.desktop.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.ixdetix.desktop.LongViewDesktopTheme
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextSizeSettings
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.rememberMinuteTick
import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import java.time.Instant
import java.time.ZoneId

/**
 * Window size in dp at 1x text scale; MiniWindow multiplies both values by the preset factor.
 */
private const val MINI_WIDTH = 348
private const val MINI_HEIGHT = 104

@Composable
fun MiniWindow(
    recoveredYears: Double,
    goalYears: Double,
    todayCigarettes: Double,
    hasLoggedToday: Boolean,
    countdownReminderTime: String?,
    icon: Painter?,
    onClose: () -> Unit,
    hasCheckedIn: Boolean? = null,
    /** Pre-formatted today text; used instead of [todayCigarettes] when set. */
    todayText: String? = null,
    /** Free-habit noun; null for a priced quit. */
    freeHabit: String? = null,
) {
    // The window never scales below 1x.
    val factor = TextSizeSettings.preset.factor.coerceAtLeast(1f)
    // For example, a factor of 1.25 gives 348 × 1.25 = 435 dp wide and 104 × 1.25 = 130 dp high.
    val baseW = MINI_WIDTH * factor
    val baseH = MINI_HEIGHT * factor
    // Alignment.TopEnd anchors the window to the top-right of the screen when it is first created.
    val state = rememberWindowState(
        position = WindowPosition(Alignment.TopEnd),
        width = baseW.dp,
        height = baseH.dp,
    )
    // rememberWindowState's size only applies at creation, so re-apply it whenever the factor changes.
    LaunchedEffect(factor) { state.size = DpSize(baseW.dp, baseH.dp) }
    // Both the system close request and the corner button end up in onClose, so the caller owns
    // hiding the window.
    Window(
        onCloseRequest = onClose,
        state = state,
        title = t("The Long View"),
        icon = icon,
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        LongViewDesktopTheme {
            // Re-inject the text scale into this second window's density.
            val base = LocalDensity.current
            // Screen pixel density is kept and only fontScale is replaced, so sp text grows with
            // the preset while dp layout does not. The window size is scaled separately above. The
            // factor here is not clamped, so a preset below 1 shrinks the text while the window
            // stays at 1x size.
            CompositionLocalProvider(
                LocalDensity provides Density(base.density, TextSizeSettings.preset.factor)
            ) {
                // The undecorated window can be dragged anywhere.
                WindowDraggableArea {
                    // The first five arguments are positional and must stay in MiniWindowContent's
                    // parameter order.
                    MiniWindowContent(
                        recoveredYears,
                        goalYears,
                        todayCigarettes,
                        hasLoggedToday,
                        countdownReminderTime,
                        onClose = onClose,
                        hasCheckedIn = hasCheckedIn,
                        todayText = todayText,
                        freeHabit = freeHabit,
                    )
                }
            }
        }
    }
}

/**
 * Content of the mini window: the win-back hero on the left, today's value and check-in status on the right,
 * and a close button in the corner.
 */
@Composable
fun MiniWindowContent(
    recoveredYears: Double,
    goalYears: Double,
    todayCigarettes: Double,
    hasLoggedToday: Boolean,
    countdownReminderTime: String?,
    onClose: () -> Unit,
    hasCheckedIn: Boolean? = null,
    todayText: String? = null,
    freeHabit: String? = null,
) {
    // Both formatters return the label, hero value and unit, caption, spoken text and
    // hasWonSomething flag used below; only a free habit passes its noun.
    val state = if (freeHabit != null) Format.winBackFree(recoveredYears, goalYears, freeHabit)
    else Format.winBack(recoveredYears, goalYears)
    // A caller-supplied todayText wins over the numeric cigarette count.
    val todayValue = todayText ?: Format.cigarettes(todayCigarettes)
    // Countdown to the next check-in, recomputed each minute.
    val now = rememberMinuteTick()
    // The countdown is keyed on the minute tick and the check-in inputs, so it refreshes once a
    // minute or when they change. A non-null hasCheckedIn overrides hasLoggedToday as the "already
    // done" flag.
    val countdown: String? = remember(now, countdownReminderTime, hasLoggedToday, hasCheckedIn) {
        val inst = Instant.ofEpochMilli(now)
        val zone = ZoneId.systemDefault().id
        val due = NotificationPlanningPolicy.countdownDue(
            inst, countdownReminderTime, zone, hasCheckedIn ?: hasLoggedToday,
        )
        // A null due time, meaning no countdown, leaves countdown null. Otherwise the gap is
        // passed as fractional minutes, so a due time 90 000 ms away becomes 1.5.
        due?.let { Format.checkInCountdownApprox((it.toEpochMilli() - now) / 60_000.0) }
    }
    // A free habit counts whole days only, with the other two parts fixed at zero; a priced quit
    // splits recoveredYears into its parts.
    val parts = if (freeHabit != null) Format.WinBackParts(Format.freeDays(recoveredYears), 0, 0)
    else Format.winBackParts(recoveredYears)
    // Once something has been won, the hero shows the day count instead of the win-back value.
    val heroValue = if (state.hasWonSomething) L10n.count(parts.days) else state.hero.value
    // The unit follows the same switch as the value, so the day count always gets a day unit sized
    // to that count.
    val heroUnit = if (state.hasWonSomething) Format.dayUnit(parts.days) else state.hero.unit
    // Countdown in accent, logged in sage, presumed in secondary text.
    val todayColor = when {
        // The order of cases matters: a pending countdown outranks the logged state.
        countdown != null -> Theme.accent
        hasLoggedToday -> Theme.sageInk
        else -> Theme.textSecondary
    }
    // Clipping comes before background, so the card fill itself has rounded 14 dp corners.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.cardBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 13.dp, end = 14.dp, bottom = 13.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left column with the win-back label, hero value with its unit, and a one-line
            // caption.
            Column(
                // The label, count, unit and caption are read as one description.
                modifier =
                    Modifier.semantics(mergeDescendants = true) {
                        // The spoken text from the formatter replaces the merged visual fragments
                        // for accessibility services.
                        contentDescription = state.spoken
                    },
            ) {
                Label(state.label)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        heroValue,
                        color = Theme.accent,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        heroUnit,
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                }
                Text(
                    state.caption,
                    color = Theme.textSecondary,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
            // A 1 dp divider spanning the row height, with 14 dp of space on each side.
            Box(
                Modifier
                    .padding(horizontal = 14.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Theme.divider),
            )
            Column(
                // Merge "Today" label + quantity + countdown so a screen reader presents one complete
                // today block instead of disconnected fragments.
                modifier =
                    Modifier.semantics(mergeDescendants = true) {
                        contentDescription =
                            when {
                                // When a countdown exists it takes the place of the logged or
                                // presumed wording, matching the visible status line.
                                countdown != null -> t("Today: %1\$s, %2\$s.", todayValue, countdown)
                                hasLoggedToday -> t("Today: %1\$s, logged.", todayValue)
                                else -> t("Today: %1\$s, presumed until logged.", todayValue)
                            }
                    },
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The right column shows the today heading, the today value, and the status line
                // below it.
                Label(t("TODAY"))
                Text(
                    todayValue,
                    color = Theme.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Status line: the check-in countdown, or logged/presumed when there is none.
                Text(
                    countdown ?: if (hasLoggedToday) Format.LOGGED_TODAY else Format.PRESUMED_TODAY,
                    color = todayColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 13.sp,
                    maxLines = 1,
                )
            }
        }
        // Close button in the corner; the whole window is the drag area.
        IconButton(
            onClick = { Stats.tap("mini_window", "close"); onClose() },
            modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).width(22.dp).height(22.dp),
        ) {
            // A plain text glyph serves as the close icon inside the 22 dp button.
            Text("×", color = Theme.textSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * Shared small heading style used for both column labels, with tracking from labelTracking.
 */
@Composable
private fun Label(text: String) {
    Text(
        text,
        color = Theme.textSecondary,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = labelTracking(1.0f),
    )
}
