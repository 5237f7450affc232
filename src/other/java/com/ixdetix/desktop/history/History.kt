/*
 * Renders the history tab as two columns: a summary column with the smoke-free day count, the
 * recovered time when a forecast exists, and a way into range logging, beside a list column with
 * craving triggers, the health timeline and one row per history day, newest first. HistoryScreen
 * keeps two pieces of remembered state, the day being edited and whether the range sheet is open.
 * Rows and cards only set that state, and the two sheets composed after the layout clear it
 * through their dismiss callbacks. Every figure is read from AppModel and its ledger on each
 * composition.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.DayField
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.QuickSelectChipRow
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.today.HealthTimelineSection
import com.ixdetix.domain.DayKey
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/** History tab: a summary plus the every-day list; tap any day to correct it. */
@Composable
fun HistoryScreen(appModel: AppModel) {
    // The date entry being edited, or null when the edit sheet isn't showing.
    var editingDay by remember { mutableStateOf<DayKey?>(null) }
    // Whether the bulk-range entry sheet is showing.
    var isRangeSheetOpen by remember { mutableStateOf(false) }

    // The secondary slot gets an isWide flag, and only when it is true does the day list add its
    // own vertical scroll; in the narrow case the list adds no scroll of its own.
    AdaptiveTwoColumn(
        primaryWeight = 0.38f,
        primary = { modifier, _ ->
            Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
                SummaryCard(appModel)
                // Range logging is only offered once the history holds more than one day.
                if (appModel.historyDays().size > 1) RangeLogCard(onClick = { isRangeSheetOpen = true })
            }
        },
        secondary = { modifier, isWide ->
            val daysScroll = rememberScrollState()
            val listModifier = if (isWide) modifier.verticalScroll(daysScroll) else modifier
            Column(modifier = listModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The craving triggers card only appears once there are cravings to show.
                val cravings = appModel.ledger.allCravings
                if (cravings.isNotEmpty()) CravingTriggersCard(cravings)
                // The capability flag is passed through unchanged, and any upgrade request from
                // the timeline is tagged with the feature name "health_timeline".
                HealthTimelineSection(
                    totalSmokeFreeDays = appModel.ledger.totalSmokeFreeDays,
                    smokeFreeDaysAscending = appModel.ledger.smokeFreeDaysAscending,
                    capability = appModel.capabilities.allowsHealthTimeline,
                    onUpgradeRequest = { appModel.requestUpgrade(feature = "health_timeline") },
                )
                SectionHeader(t("Every day"))
                // Today is read once per composition and handed to every row, so all day labels
                // are relative to the same day.
                val today = appModel.todayKey()
                // Show the days in reverse order.
                for (day in appModel.historyDays().asReversed()) {
                    // historyEntry returns a pair: the count and whether the day was actually
                    // logged. Unlogged days still carry a presumed count.
                    val (cigarettes, isLogged) = appModel.historyEntry(day)
                    // The row's click only records the day; the edit sheet itself is composed
                    // below from editingDay.
                    HistoryDayRow(day, today, cigarettes, isLogged) { editingDay = day }
                }
            }
        },
    )

    // The sheet is composed outside the two-column layout and exists only while editingDay is
    // non-null. Its dismiss callback sets editingDay back to null, which removes the sheet on the
    // next composition.
    editingDay?.let { day ->
        DayEditSheet(appModel, day) { editingDay = null }
    }
    if (isRangeSheetOpen) {
        // Closing works the same way: the callback clears the flag, so the sheet drops out of
        // composition.
        RangeLogSheet(appModel) { isRangeSheetOpen = false }
    }
}

// ----- summary cards -----

/** Smoke-free days so far, plus the time recovered when a forecast is available. */
@Composable
private fun SummaryCard(appModel: AppModel) {
    Card {
        SectionHeader(t("Since you started"))
        // The Top alignment keeps both values level even when they are scaled to different font
        // sizes.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both stats take weight 1f, so they split the row evenly when the forecast is
            // present. When it is absent, this stat gets all the remaining width.
            SummaryStat(
                value = Format.days(appModel.totalSmokeFreeDays),
                label = t("Smoke-free days"),
                modifier = Modifier.weight(1f),
            )
            // A null forecast hides the recovered-time stat entirely and leaves only the
            // smoke-free count.
            appModel.forecast()?.let { forecast ->
                SummaryStat(
                    value = Format.durationYears(forecast.recoveredYears),
                    label = t("Time recovered"),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Shows a bold accent-coloured value over a small secondary label; callers pass a weight through
 * modifier to share row space.
 */
@Composable
private fun SummaryStat(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // Long values get a smaller font.
        val scale = if (value.length >= 14) 0.7f else if (value.length >= 10) 0.85f else 1f
        // A 12-character value falls in the 10–13 band and renders at 17sp with a 19.55sp line
        // height. A value of 14 or more characters drops to 14sp over 16.1sp.
        Text(
            value,
            color = Theme.accent,
            fontSize = (20 * scale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (23 * scale).sp,
        )
        Text(label, color = Theme.textSecondary, fontSize = 12.sp)
    }
}

// ----- list rows -----

/** One date row: the date and its logged or presumed count; tapping opens the editor. */
@Composable
private fun HistoryDayRow(day: DayKey, today: DayKey, cigarettes: Double, isLogged: Boolean, onClick: () -> Unit) {
    // Logged days show the bare count, while unlogged days wrap the presumed count in a translated
    // template through its %1$s placeholder.
    val valueText = if (isLogged) {
        Format.cigarettes(cigarettes)
    } else {
        t("Pending, presumed %1\$s", Format.cigarettes(cigarettes))
    }

    // Clip comes before background and clickable, so both the fill and the press indication follow
    // controlShape. Padding comes after clickable, so the whole padded area is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Theme.controlShape)
            .background(Theme.cardBackground)
            .clickable(onClickLabel = t("Edit this day"), role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column {
            Text(
                Format.dayLabel(day, today),
                color = Theme.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(valueText, modifier = Modifier.padding(top = 2.dp), color = Theme.textSecondary, fontSize = 12.sp)
        }
        // The arrow is decorative, so it has no content description; the row's onClickLabel
        // already names the action.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Theme.textSecondary)
    }
}
