package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import com.ixdetix.domain.MilestoneStyle

// Radio-style list of milestone styles, each shown with its icon, title and caption.
@Composable
fun MilestoneStyleChoices() {
    val current = currentStyle()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows appear in enum declaration order.
        MilestoneStyle.entries.forEach { style ->
            val selected = style == current
            // Clipping comes before background and clickable so the fill and the press ripple stay
            // inside the rounded corners. Padding comes after clickable, so the whole padded card
            // is the tap target. Selection thickens the border from 1dp to 2dp and switches it to
            // the accent colour.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.cardBackground)
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) Theme.accent else Theme.divider,
                        RoundedCornerShape(16.dp),
                    )
                    .clickable(role = Role.RadioButton) { MilestoneStyleStore.set(style) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description, so screen readers skip it and read only the
                // title and caption.
                Icon(style.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Theme.accent)
                Spacer(Modifier.width(14.dp))
                // The weight makes the text column take all leftover width, which pushes the
                // trailing indicator to the end edge for every row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(style.title, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(style.caption, color = Theme.textSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.width(12.dp))
                if (selected) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(24.dp), tint = Theme.accent)
                } else {
                    Box(Modifier.size(22.dp).clip(CircleShape).border(1.5.dp, Theme.divider, CircleShape))
                }
            }
        }
    }
}
