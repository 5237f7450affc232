/*
 * Builds the onboarding setup screens for where the user heard about the app and the pack price,
 * plus the tappable chips that suggest a reason. Each screen reads the event tracker from
 * LocalSetupTrack and passes it into its right-hand slot, so events fire only when an enclosing
 * composition provides a tracker. Every piece reads and writes the same OnboardingDraft, which is
 * how answers carry from screen to screen.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.WindowsHello
import com.ixdetix.domain.HeardAbout
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// Event tracker for the setup screens; does nothing unless a caller provides one.
private val LocalSetupTrack: ProvidableCompositionLocal<(String) -> Unit> = compositionLocalOf { {} }
// The price field starts from the saved pack price in Format's edit shape,
// blank when none is set.
@Composable
fun YourMoneyScreen(draft: OnboardingDraft, onContinue: () -> Unit) {
    val track = LocalSetupTrack.current
    // The remembered text is seeded only once, so later changes to draft.pricePerPack do not reset
    // what the user is typing.
    val priceText = remember { mutableStateOf(draft.pricePerPack?.let { Format.priceForEditing(it) } ?: "") }
    // This sets the shared Format currency on every recomposition, before the scaffold draws its
    // slots, so the price shown and edited follows the draft's currency.
    Format.currencyCode = draft.currencyCode
    OnboardingScaffold(
        big = true,
        topSlot = { YourMoneyTop(draft, onContinue) },
        rightSlot = { YourMoneyPrice(draft, track, priceText) },
    )
}
