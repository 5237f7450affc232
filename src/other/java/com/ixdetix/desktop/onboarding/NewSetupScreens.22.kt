/*
 * Lays out one onboarding screen inside a width-measuring box, choosing between a narrow and a
 * wide arrangement. It wraps the widget list, action button and hint line as composable lambdas,
 * then hands them with the draft, images and animation state to a scaffold's body and footer
 * builders.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

// Content of the StayOnPlan screen's BoxWithConstraints: picks the layout width from the
// available space and fills the scaffold's content and footer slots.
@Composable
private fun BoxWithConstraintsScope.stayOnPlanBoxContent(
    alertsOn: Boolean,
    onContinue: () -> Unit,
    onMaybeLater: () -> Unit,
    answered: MutableState<Boolean>,
    alertsDenied: Boolean,
    onTurnOn: () -> Unit,
    showsSettingsHint: MutableState<Boolean>,
    draft: OnboardingDraft,
    loginSlot: @Composable () -> Unit,
    photo: ImageBitmap?,
    phase: MutableState<Int>,
    appear: State<Float>,
    appIcon: ImageBitmap?,
    reminderLine: String,
) {
    // Width breakpoint between the narrow and the wide layout.
    val wide = maxWidth >= 900.dp
    // The same widget lambda goes to both the body and the footer builders, and each also receives
    // wide.
    val widgetsAndLater: @Composable () -> Unit =
        { stayOnPlanWidgets(alertsOn, onContinue, onMaybeLater, answered) }
    // The MutableState objects themselves are passed rather than their values, so the callee and
    // the hint share one answered/showsSettingsHint state.
    val button: @Composable () -> Unit =
        { stayOnPlanButton(alertsOn, alertsDenied, onTurnOn, answered, showsSettingsHint) }
    val hint: @Composable () -> Unit =
        { stayOnPlanHintLine(alertsOn, alertsDenied, showsSettingsHint) }
    // Content and footer always share one cap: at maxWidth 1024.dp both are 960.dp, and at 899.dp
    // both are 760.dp.
    OnboardingScaffold(
        true,
        contentMaxWidth = if (wide) 960.dp else 760.dp,
        footerMaxWidth = if (wide) 960.dp else 760.dp,
        content = { stayOnPlanScaffoldBody(wide, widgetsAndLater) },
        footer = { stayOnPlanScaffoldFooter(wide, draft, button, loginSlot, hint, photo, phase, widgetsAndLater, appear, appIcon, reminderLine) },
    )
}
