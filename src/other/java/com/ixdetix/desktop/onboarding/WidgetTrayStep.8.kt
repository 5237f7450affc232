/*
 * Private Compose helpers for a desktop onboarding step: one draws a row of progress pills for the
 * current position among several steps, the other draws a centered icon-and-caption tile.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

// Row of progress pills; pills up to and including index are drawn in the accent color.
@Composable
private fun TrayPills(index: Int, count: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With index 1 and count 4, the first two pills take the accent color and the last two
        // take the divider color. A count of zero draws an empty row.
        repeat(count) {
            // Equal weights split the width left after the 8dp gaps evenly. The 50 percent corner
            // radius gives each 6dp-high pill fully rounded ends.
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (it <= index) Theme.accent else Theme.divider)
            )
        }
    }
}

// ─── Visual helpers ───────────────────────────────────────────────

@Composable
private fun DesktopShortcut(icon: String, label: String) {
    // The fixed 84dp width keeps every tile the same size whatever its label.
    Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The null content description leaves the icon unlabeled for accessibility, so the caption
        // below carries the meaning.
        Image(
            painterResource(icon),
            null,
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(10.dp)),
        )
        // Long labels wrap to at most two lines within the 84dp width.
        Text(
            label,
            color = Color.White,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
