/*
 * Builds the desktop settings list from one reusable clickable row and a card that stacks row
 * lambdas with dividers between them. Every row sends its tag to Stats.tap before it runs its own
 * click handler. RateShareCard fills that card with a header, a share row and two store rows. It
 * keeps a local copied flag that swaps the share row's title until a timed effect clears it.
 * WhatsNewRow is a fixed instance of the generic row.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.report.DesktopReports
import com.ixdetix.format.i18n.t
import kotlinx.coroutines.delay

/** One tappable settings row: leading icon, title, optional trailing value, chevron. [isSelected] tints the row
 *  (e.g. the active language) and [isAccent] accents the title instead of the default primary text. */
@Composable
fun SettingsListRow(
    title: String,
    icon: ImageVector?,
    tag: String,
    value: String? = null,
    isSelected: Boolean = false,
    isAccent: Boolean = false,
    onClick: () -> Unit,
) {
    // Modifier order matters here: clip comes before background, so the selection tint keeps the
    // rounded corners. Padding comes after clickable, so the padded area is part of the tap
    // target. The semantics call reports the selected state to accessibility services.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) Theme.accent.copy(alpha = 0.12f) else Color.Transparent)
            .semantics { this.selected = isSelected }
            .clickable(role = Role.Button) { Stats.tap("settings", tag); onClick() }
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the title starts at the row's inner edge, because the spacer is skipped
        // along with the icon.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Theme.accent, modifier = Modifier.width(20.dp))
            Spacer(Modifier.width(12.dp))
        }
        // The weight of 1 gives the title all width left over, which pushes the value and chevron
        // to the trailing edge.
        Text(
            title,
            color = if (isAccent) Theme.accentInk else Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = if (isAccent) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        if (value != null) {
            // The value is capped at 200dp and cut to one line with an ellipsis, so a long value
            // cannot squeeze the title.
            Text(
                value,
                color = Theme.textSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 200.dp).padding(start = 8.dp),
            )
        }
        // The chevron is always drawn and has no content description, so screen readers rely on
        // the title alone.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Theme.textSecondary,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/** Group [rows] into one inset card separated by dividers — the settings-list container. */
@Composable
fun SettingsListCard(rows: List<@Composable () -> Unit>) {
    Card {
        Column {
            // A divider is drawn only before rows after the first, so n rows get n-1 dividers. The
            // four rows below get three, and an empty list gives an empty column.
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = Theme.divider,
                    )
                }
                row()
            }
        }
    }
}

/** "Rate & share" — the grouped Share row plus the Rate rows. The share row copies the share text so the user
 *  pastes it anywhere, then flips to a “copied” confirmation for a beat. */
@Composable
fun RateShareCard() {
    // The flag survives recomposition, but it starts as false again if the card leaves
    // composition.
    var copied by remember { mutableStateOf(false) }
    // The effect is keyed on copied. Setting it to true starts a 2500 ms delay and then resets it.
    // Tapping again while it is already true does not change the key, so the reset still comes 2.5
    // s after the first tap.
    LaunchedEffect(copied) { if (copied) { delay(2500); copied = false } }
    SettingsListCard(
        listOf(
            { RateHeader() },
            {
                // The click copies the share text first and then sets copied. That recomposes this
                // row with the confirmation title and starts the effect above.
                SettingsListRow(
                    title = if (copied) t("Copied. Paste the link anywhere to share.") else t("Share The Long View"),
                    icon = Icons.Filled.Share,
                    tag = "share_app",
                    onClick = { DesktopReports.copyShareText(); copied = true },
                )
            },
            { AppStoreRow() },
            { MicrosoftStoreRow() },
        ),
    )
}

/** "What's New" row — the version-notes entry. */
@Composable
fun WhatsNewRow(onClick: () -> Unit) =
    SettingsListRow(title = t("What’s New"), icon = Icons.Filled.NewReleases, tag = "whats_new", onClick = onClick)
