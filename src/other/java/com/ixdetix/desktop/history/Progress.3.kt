/*
 * Draws one full-width clickable card with a leading icon, a title and description, and a trailing
 * chevron; the caller's onClick is its only behaviour.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

// Tappable card that offers to log several days at once.
@Composable
private fun RangeLogCard(onClick: () -> Unit) {
    // Clip comes before background so the fill takes the card shape, and clickable comes before
    // padding so the whole card is the touch target; Role.Button announces it as a button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Theme.cardShape)
            .background(Theme.cardBackground)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription makes the icon decorative, so screen readers read only the
        // texts.
        Icon(Icons.AutoMirrored.Filled.EventNote, contentDescription = null,
            modifier = Modifier.width(28.dp), tint = Theme.accent)
        // Weight 1f gives the text column all width left between the icons, keeping the chevron at
        // the right edge; Top alignment keeps the icon level with the title when text wraps.
        Column(modifier = Modifier.weight(1f)) {
            Text(t("Log several days at once"), color = Theme.textPrimary,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The 3dp top padding separates the description from the title.
            Text(
                t("Coming back after time away? Set a whole stretch of days in one go."),
                modifier = Modifier.padding(top = 3.dp),
                color = Theme.textSecondary, fontSize = 12.sp,
            )
        }
        // The chevron is decorative and carries no description.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
            tint = Theme.textSecondary)
    }
}
