/*
 * Maps setup steps, plan choices and where-heard sources to fixed English analytics labels, and
 * builds each step's localized title, personalised with the profile name when one is set. Screens
 * report through LocalSetupTrack, which does nothing unless a caller provides a callback. A
 * non-null title from setupTitle is meant to be shown in SetupTitlePill.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.i18n.t

/** Setup analytics callback; a no-op unless provided. */
val LocalSetupTrack: ProvidableCompositionLocal<(String) -> Unit> = compositionLocalOf { {} }

/** Screen reached-labels (stable English). */
fun SetupStep.analyticsName(): String = when (this) {
    SetupStep.WHY -> "why"
    SetupStep.ABOUT_YOU -> "about_you"
    SetupStep.PLAN -> "plan"
    SetupStep.WIN_BACK -> "win_back"
    SetupStep.REMINDERS -> "reminders"
    SetupStep.WIDGETS -> "widgets"
    SetupStep.INSTALL_LINK -> "install_link"
    // HEARD reports as "last_question", which matches its on-screen title rather than its enum
    // name.
    SetupStep.HEARD -> "last_question"
    // PREMIUM reports as "offer", not its enum name.
    SetupStep.PREMIUM -> "offer"
    SetupStep.ARE_YOU_SURE -> "are_you_sure"
}

/** Plan-choice labels (stable English). */
fun SetupPlanChoice.analyticsName(): String = when (this) {
    SetupPlanChoice.FOUR_WEEKS -> "four_weeks"
    SetupPlanChoice.SIX_WEEKS -> "six_weeks"
    SetupPlanChoice.CUSTOM -> "custom"
    SetupPlanChoice.QUIT_TODAY -> "quit_today"
}

/** Where-heard labels: a few sources get fixed labels, the rest send their raw value. */
fun com.ixdetix.domain.HeardAbout.cardAnalyticsName(): String = when (this) {
    com.ixdetix.domain.HeardAbout.APPSTORE -> "store_search"
    com.ixdetix.domain.HeardAbout.WEBSITE -> "website"
    // TWITTER reports as "x"; every source not listed falls through to its raw value.
    com.ixdetix.domain.HeardAbout.TWITTER -> "x"
    else -> raw
}

/** Possessive form of the name (or the name itself), with typographic apostrophes. */
private fun possessive(name: String): String =
    (ProfileNameRules.possessive(name) ?: name).replace("'", "’")

/** Title for the given setup step, or null when the step has none. */
@Composable
fun setupTitle(step: SetupStep): String? {
    // The name is read once per call, and an empty name selects the impersonal wording in each
    // branch below.
    val name = ProfileName.get()
    return when (step) {
        // If ProfileNameRules.possessive returns "Sam's", possessive() turns it into "Sam’s",
        // giving "Sam’s\nwinnable time"; a null result falls back to the bare name.
        SetupStep.ABOUT_YOU -> if (name.isEmpty()) t("Winnable time") else t("%1\$s\nwinnable time", possessive(name))
        SetupStep.PLAN -> if (name.isEmpty()) t("Walk Down Plan\n& savings") else t("%1\$s\nWalk Down Plan & savings", possessive(name))
        // This branch uses the plain name with a comma, not the possessive form.
        SetupStep.WIN_BACK -> if (name.isEmpty()) t("Your time is waiting") else t("%1\$s, your time is waiting", name)
        // REMINDERS returns null, like the else branch, so it has no title.
        SetupStep.REMINDERS -> null
        SetupStep.HEARD -> t("Last Question")
        else -> null
    }
}

@Composable
fun SetupTitlePill(title: String, modifier: Modifier = Modifier) {
    // clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the text sits inside the pill.
    Text(
        title,
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Theme.accent)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        color = Theme.onAccent,
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
