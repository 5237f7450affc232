/*
 * Renders a seven-step quit-prep countdown in which the caller's day index drives both the header
 * countdown and each step marker's state. Each row takes its title from quitPrepTitle and, for the
 * current day only, a detail line from quitPrepDetail. Both functions pass their text through t
 * and use the same step numbering, so a change to one mapping needs the matching change in the
 * other.
 */
package com.ixdetix.desktop.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.format.i18n.t

/**
 * Quit-day prep card: lists the seven prep steps with habit-specific wording,
 * marks the steps already done and shows the detail for the current day.
 */
@Composable
fun QuitPrepCard(day: Int, habit: Habit = Habit.CIGARETTES) {
    // Steps left until quit day: day 4 gives 3 and the plural text, day 6 gives 1 and day 7 gives
    // 0.
    val left = com.ixdetix.domain.QuitPrep.LENGTH - day
    Card(Modifier.fillMaxWidth()) {
        Text(t("Before your quit day"), color = Theme.textPrimary, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold)
        Text(when (left) {
            0 -> t("Today is quit day")
            1 -> t("1 day to go")
            else -> t("%1\$d days to go", left)
        }, color = Theme.accentInk, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (step in 1..com.ixdetix.domain.QuitPrep.LENGTH) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // Steps before the current day get a filled accent dot, the current step gets
                    // an accent ring and later steps get a divider-coloured ring. Clipping to
                    // CircleShape before background keeps the fill round, while border takes the
                    // shape directly.
                    Box(
                        Modifier.padding(top = 2.dp).size(18.dp).clip(CircleShape).then(
                            if (step < day) Modifier.background(Theme.accent)
                            else Modifier.border(2.dp, if (step == day) Theme.accent else Theme.divider, CircleShape),
                        ),
                    )
                    Column {
                        // Steps up to and including the current day use the primary colour, and
                        // only the current step is bold.
                        Text(
                            t("Day %1\$d", step) + "  " + quitPrepTitle(step, habit),
                            color = if (step <= day) Theme.textPrimary else Theme.textSecondary,
                            fontSize = 15.sp,
                            fontWeight = if (step == day) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        // At most one row shows a detail line, and a day outside 1..7 shows none.
                        if (step == day) {
                            Text(quitPrepDetail(step, habit), color = Theme.textSecondary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The else branch covers step 7 and any other number, so such a value reads as quit day.
 */
fun quitPrepTitle(step: Int, habit: Habit = Habit.CIGARETTES): String = when (step) {
    1 -> t("Why you are quitting")
    2 -> t("Tell someone")
    3 -> t("Know your triggers")
    // This when has no else, so it compiles only while it covers every Habit value. A new value
    // needs a branch here and in quitPrepDetail's step 4 and else branches.
    4 -> when (habit) {
        Habit.CIGARETTES -> t("Clear out the lighters")
        Habit.POUCHES -> t("Clear out the cans")
        Habit.VAPES -> t("Clear out the pods")
    }
    5 -> t("Plan for cravings")
    6 -> t("Stock up")
    else -> t("Quit day")
}

/**
 * Shares quitPrepTitle's numbering, and the else branch again takes step 7 and any out-of-range
 * step.
 */
fun quitPrepDetail(step: Int, habit: Habit = Habit.CIGARETTES): String = when (step) {
    1 -> t("Look at your photo and say your reason out loud.")
    2 -> t("Ask one person to check in with you this week.")
    3 -> t("History shows what set off your cravings so far.")
    4 -> when (habit) {
        Habit.CIGARETTES -> t("Lighters, ashtrays and spare packs go in the bin today.")
        Habit.POUCHES -> t("Put spare cans, and the containers you kept cans in, in the bin today.")
        Habit.VAPES -> t("Spare pods, chargers and the device go in the bin today.")
    }
    5 -> t("When one comes, open the craving button and breathe for three minutes.")
    6 -> t("Water, gum and something for your hands. A pharmacist can tell you about patches and lozenges.")
    else -> when (habit) {
        Habit.CIGARETTES -> t("The plan reaches zero today. Every smoke-free day from here adds up.")
        Habit.POUCHES -> t("The plan reaches zero today. Every day without pouches from here adds up.")
        Habit.VAPES -> t("The plan reaches zero today. Every day without vapes from here adds up.")
    }
}
