package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/**
 * Emits its children one after another with no container of its own, so the caller's layout
 * decides how they stack.
 */
@Composable
private fun CheckInCardContent(
    heading: String,
    attribution: String?,
    windowLabel: String?,
    extraLogged: Map<Habit, Double>,
    cigarettes: Double,
    onCigarettesChange: (Double) -> Unit,
    onExtraChange: (Habit, Double) -> Unit,
    replacementCounts: Map<NicotineReplacement, Double>?,
    onReplacementChange: (NicotineReplacement, Double) -> Unit,
    clockSaved: Double,
    isDayLogged: Boolean,
    onSave: () -> Unit,
) {
    Text(heading, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary)
    if (attribution != null) {
        Text(
            attribution,
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 18.dp),
        )
    } else {
        // Keeps the same 18dp gap below the heading whether or not an attribution is shown.
        Spacer(Modifier.height(18.dp))
    }
    windowLabel?.let {
        Text(
            it,
            color = Theme.accent,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 18.dp),
        )
    }

    // One count row per habit. With extra habits logged, each row names its own product
    // ("Today's cigarettes" / "Today's pods" / "Today's pouches"); otherwise a single
    // "Today's count" row is shown.
    if (extraLogged.isEmpty()) {
        CigaretteCountStepper(
            count = cigarettes,
            onChange = onCigarettesChange,
            labelOverride = t("Today's count"),
        )
    } else {
        // The cigarette row is constrained only when it sits alongside other habit rows.
        CigaretteCountStepper(
            count = cigarettes,
            onChange = onCigarettesChange,
            labelOverride = t("Today's cigarettes"),
            constrained = true,
        )
        extraLogged.forEach { (habit, count) ->
            val label = if (habit == Habit.VAPES) t("Today's pods") else t("Today's pouches")
            CigaretteCountStepper(
                count = count,
                onChange = { onExtraChange(habit, it) },
                labelOverride = label,
                habit = habit,
                constrained = true,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }

    // Nicotine replacement counts, shown only when replacement counts are given; a missing
    // count reads as zero.
    replacementCounts?.let { counts ->
        Text(
            t("Also count"),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 14.dp),
        )
        // Every replacement gets a row, in enum order, even when the map has no entry for it.
        NicotineReplacement.entries.forEach { replacement ->
            SmallCountRow(
                label = replacement.label,
                troughLabel = replacement.fewerLabel,
                peakLabel = replacement.moreLabel,
                count = counts[replacement] ?: 0.0,
                onChange = { onReplacementChange(replacement, it) },
            )
        }
    }

    // Caption comparing today with the starting point: time gained, time lost (shown in the
    // warm colour), or about even.
    val note: String
    val amber: Boolean
    // Anything within half a unit either side of zero counts as even, so 0.4 reads "Right at your
    // usual today." and only beyond ±0.5 does a gain or loss show.
    if (clockSaved > 0.5) {
        note = t("+%1\$s vs where you started", Format.durationMinutes(clockSaved))
        amber = false
    } else if (clockSaved < -0.5) {
        // The value is negated so the formatter gets a positive duration and the minus sign comes
        // from the text: -12.0 is formatted as 12.0.
        note = t("-%1\$s vs where you started. Just today's number.", Format.durationMinutes(-clockSaved))
        amber = true
    } else {
        note = t("Right at your usual today.")
        amber = false
    }
    Text(
        text = note,
        color = if (amber) Theme.warm else Theme.textSecondary,
        fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 18.dp),
    )
    PrimaryButton(
        label = if (isDayLogged) t("Update today") else t("Save today"),
        onTap = onSave,
    )
}
