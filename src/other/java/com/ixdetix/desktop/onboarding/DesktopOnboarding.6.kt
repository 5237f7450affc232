/*
 * Onboarding building blocks for the desktop app: a photo preview box, translated labels for how
 * the user heard about the app and for habit-cost periods, a per-day count formatter, shared
 * outlined text field colours, a label/value row and a milestones step. Every user-facing string
 * passes through t(), so the English text shown is what gets looked up for translation. The
 * composables draw colours and shapes from Theme, so they follow the app's card styling.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.domain.HabitCostPeriod
import com.ixdetix.domain.HeardAbout
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

@Composable
fun MilestonesStep(onContinue: () -> Unit, buttonTitle: String = t("Continue")) {
    // The scaffold body is only an 8.dp spacer, so the step shows little beyond the call-to-action
    // button, which calls onContinue.
    OnboardingScaffold(bottomBar = { OnboardingCta(title = buttonTitle, onClick = onContinue) }) {
        Spacer(Modifier.height(8.dp))
    }
}
