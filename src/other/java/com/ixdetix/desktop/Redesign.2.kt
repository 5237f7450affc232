/*
 * Provides the share entry point for the desktop UI: a round icon button and a composable that
 * owns the share dialog's open state. A screen calls rememberShare to get an opener and can pass
 * it as the button's onClick. Calling the opener logs a feature event and sets the remembered
 * flag. While the flag is set, each recomposition reads stats from the AppModel, picks card
 * layouts and shows ShareCardDialog until its dismiss callback clears the flag.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.share.ShareCard
import com.ixdetix.desktop.share.ShareCardDialog
import com.ixdetix.format.i18n.t

// ── Share button and card opener ──
/**
 * Round icon button for opening the share card. [overPhoto] switches to a white backing so it
 * stays legible when drawn over a photo.
 */
@Composable
fun ShareIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    overPhoto: Boolean = false,
    size: Dp = 36.dp,
) {
    val tap = rememberTap("share")
    val background = if (overPhoto) Color.White.copy(alpha = 0.94f) else Theme.accent.copy(alpha = 0.14f)
    // Keyed on tap and onClick so the combined lambda is rebuilt only when either changes; the tap
    // runs before the caller's handler.
    val onClickTapped = remember(tap, onClick) { { tap(); onClick() } }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .clickable(onClickLabel = t("Share your progress"), role = Role.Button, onClick = onClickTapped)
            .semantics { contentDescription = t("Share your progress") },
        contentAlignment = Alignment.Center,
    ) {
        // The null description keeps the icon silent, since the Box semantics already carries the
        // label and would otherwise be announced twice.
        Icon(
            Icons.Filled.IosShare,
            null,
            Modifier.size(size * 0.5f),
            tint = if (overPhoto) Color(0xFF2D2921) else Theme.accentInk,
        )
    }
}

/**
 * Holds the share-sheet open/closed state, renders the share sheet while it's open, and hands back
 * the callback that opens it. The card is built from the stats the app model already has.
 */
@Composable
fun rememberShare(appModel: AppModel): () -> Unit {
    var showing by remember { mutableStateOf(false) }
    if (showing) {
        val forecast = appModel.forecast()
        // A missing forecast counts as 0.0 recovered years, so the card is still built.
        val recoveredYears = forecast?.recoveredYears ?: 0.0
        val lifetimeGoalYears = appModel.lifetimeGoalYears()
        // With a life forecast, the streak and the absent focus area come from the ledger;
        // otherwise the model's own day count and leading habit are used.
        val streakDays = if (appModel.hasLifeForecast) appModel.ledger.totalSmokeFreeDays else appModel.totalSmokeFreeDays
        val focusAreaName = if (appModel.hasLifeForecast) null else appModel.leadingHabit.name.lowercase()
        val layouts = ShareCard.available(
            recoveredYears = recoveredYears,
            lifetimeGoalYears = lifetimeGoalYears,
            streakDays = streakDays,
            focusAreaName = focusAreaName,
        )
        val onDismiss = remember { { showing = false } }
        ShareCardDialog(layouts = layouts, onDismiss = onDismiss)
    }
    // Remembered once, so callers get the same opener across recompositions; the event is logged
    // on every call, even while already showing.
    return remember { { Stats.track("feature_opened", mapOf("feature" to "share")); showing = true } }
}
