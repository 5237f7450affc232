/*
 * Renders the history list of logged days, newest first, as clickable rows that hand the chosen
 * day to the caller's edit callback. Each row shows the day's date and its count. When the user
 * has paid and a quit plan exists, days on or after the plan's start show the count against that
 * day's target, with a colour-coded Pill. Other days show just the count, worded for the leading
 * habit. Pill takes a nullable Boolean so that one argument can pick one of three inks.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.Habit
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import java.time.LocalDate

import kotlin.math.roundToInt

/** A quiet ink pill: over = warm, on-limit = neutral, under = accent. */
@Composable
private fun Pill(text: String, over: Boolean?) {
    val ink = when (over) { true -> Theme.warm; false -> Theme.textSecondary; null -> Theme.accentInk }
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(ink.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}

// region Day list

@Composable
private fun DayList(appModel: AppModel, plan: QuitPlan?, isPaid: Boolean, onEditDay: (DayKey) -> Unit) {
    val today = appModel.todayKey()
    val dayFmt = t("EEE MMM d")
    // historyDays is reversed so the newest day comes first, and only days whose historyEntry flag
    // (second) is true are kept. historyEntry is called again per row to read the count.
    val days = appModel.historyDays().asReversed().filter { appModel.historyEntry(it).second }

    val heading = if (isPaid && plan != null) t("Each day against the limit") else t("What you logged")
    Text(heading, Modifier.padding(bottom = 6.dp), color = Theme.textSecondary, fontSize = 13.sp)

    // The heading is still drawn above this message when the list is empty.
    if (days.isEmpty()) Text(t("Your days show up here once you check in."),
        Modifier.padding(vertical = 8.dp), color = Theme.textSecondary, fontSize = 14.sp)

    for (day in days) {
        val entry = appModel.historyEntry(day)
        val count = entry.first.toDouble()
        // If the day's value does not parse as an ISO date, the raw value is shown instead of
        // throwing.
        val label = runCatching { LocalDate.parse(day.value).format(L10n.dateFormatter(dayFmt)) }.getOrElse { day.value }
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))

        Row(
            Modifier.fillMaxWidth()
                .clickable(
                    onClickLabel = t("Opens the day"),
                    role = Role.Button,
                    onClick = remember(onEditDay, day) {
                        {
                            // The click lambda is remembered per onEditDay and day, so
                            // recomposition reuses it until either changes.
                            Stats.tap("history", "day_row")
                            onEditDay(day)
                        }
                    },
                )
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = Theme.accentInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)

            // Days before the plan's start have no target and fall through to the plain count. A
            // fractional target such as 4.6 rounds to 5.
            val dayTarget: Int? = if (isPaid && plan != null && day >= plan.startDay) plan.target(day).roundToInt() else null
            if (dayTarget != null) {
                // The count is rounded the same way as the target, so 4.5 becomes 5 and matches a
                // target of 5 as "On limit".
                val used = count.roundToInt()
                Text(t("%1\$d of %2\$d", used, dayTarget),
                    Modifier.padding(end = 12.dp), color = Theme.textPrimary, fontSize = 14.sp)
                when {
                    used > dayTarget -> Pill(t("Over"), true)
                    used == dayTarget -> Pill(t("On limit"), false)
                    else -> Pill(t("Under"), null)
                }
            } else {
                // Only cigarettes get the "smoked" wording; every other habit says "used".
                val used = if (appModel.leadingHabit == Habit.CIGARETTES) {
                    t("%1\$s smoked", Format.count(count))
                } else {
                    t("%1\$s used", Format.count(count))
                }
                Text(used, color = Theme.textPrimary, fontSize = 14.sp)
            }
        }
    }
}

// endregion
