/*
 * Builds the onboarding screen where the user answers years smoking, age and sex, and then sees a
 * lifetime goal. The draft helpers decide completeness and which answer is active next, always in
 * the order years, age, sex. WinnableTimeScreen keeps the active answer and a pending answer in
 * remembered Compose state. A launched effect hands each pending answer to commit after a short
 * pause. The goal text is recomputed on every recomposition and shows "--" until all three answers
 * exist.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.Sex
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t
import kotlinx.coroutines.delay

/** The guide‑green highlight used for guided‑tour targets in this flow. */
val GuideGreen = Color(0xFF34BE70)

private val ZeroGreen = Color(0xFF2E7D5B)

/**
 * A soft, thin glow for elements targeted by the guided tour in this flow.
 */
fun Modifier.guideGlow(on: Boolean, radius: Dp = 14.dp): Modifier =
    if (!on) this
    else this
        .shadow(elevation = 9.dp, shape = RoundedCornerShape(radius), ambientColor = GuideGreen, spotColor = GuideGreen)
        .border(width = 2.5.dp, color = GuideGreen.copy(alpha = 0.9f), shape = RoundedCornerShape(radius))

// ───────────────────────── state evaluation ─────────────────────────

fun OnboardingDraft.isAboutYouComplete(): Boolean =
    answeredYears && answeredAge && sex != null

/**
 * Returns the first missing answer, so a draft with years answered but age unanswered yields AGE
 * even if sex is also missing; null means complete.
 */
fun OnboardingDraft.nextUnanswered(): Answer? = when {
    !answeredYears -> Answer.YEARS
    !answeredAge -> Answer.AGE
    sex == null -> Answer.SEX
    else -> null
}

fun yearsOnly(y: Int): String =
    p("%1\$d years", y)
fun monthsOnly(m: Int): String =
    p("%1\$d months", m)

private fun sexLabel(s: Sex): String = when (s) {
    // Any value other than MALE or FEMALE falls through to the "Not stated" label.
    Sex.MALE -> t("Male"); Sex.FEMALE -> t("Female"); else -> t("Not stated")
}

// ─── Time you can win ───────────────────────────────────────

@Composable
fun WinnableTimeScreen(draft: OnboardingDraft, name: String, photo: ImageBitmap?, onContinue: () -> Unit) {
    val lt = LocalSetupTrack.current
    // Computed once when the screen first composes; later moves between answers go through commit
    // rather than this initializer.
    val active = remember { mutableStateOf(draft.nextUnanswered()) }
    val pendingCommit = remember { mutableStateOf<Answer?>(null) }
    // Keys the effect together with pendingCommit, so bumping it restarts the delay even when the
    // same answer is posted again.
    val pendingTick = remember { mutableStateOf(0) }

    // Years smoking starts at 1 rather than 10 unless it has already been answered.
    remember {
        // Runs only on first composition, and only while the value still equals 10, so a
        // user-chosen 10 after answering is kept.
        if (!draft.answeredYears && draft.yearsSmoking == 10) draft.yearsSmoking = 1
    }

    // A pending answer is shown briefly, then committed and cleared.
    LaunchedEffect(pendingCommit.value, pendingTick.value) {
        val answer = pendingCommit.value ?: return@LaunchedEffect
        // If pendingCommit or pendingTick changes during this pause, the effect is cancelled and
        // restarted, so the earlier answer is not committed here.
        delay(1100)
        commit(draft, active, answer)
        pendingCommit.value = null
    }

    // The forecast is only built once the draft is complete, because the profile needs all three
    // answers.
    val goalText = if (!draft.isAboutYouComplete()) "--" else {
        val choice = LifeTableChoiceDisplay.choiceFor(null)
        val years = lifetimeGoalYears(ForecastCalculator(choice.table), draft.makeProfile())
        Format.durationYears(years)
    }

    OnboardingScaffold(
        centered = true,
        header = { winnableTimeScreenHeader(draft, onContinue) },
    ) {
        winnableTimeScreenBody(draft, goalText, photo, lt, name, active, pendingCommit, pendingTick)
    }
}

@Composable
private fun CellDivider() {
    Box(Modifier.padding(top = 14.dp).width(1.dp).height(46.dp).background(Theme.textSecondary.copy(alpha = 0.25f)))
}
