/*
 * Renders the onboarding preview of a reminder card: an accent tile, the app title, a caption
 * line, the draft's reminder time and, when one resolves, a cropped photo. The caption text comes
 * from a catalog pick held in remembered state and re-drawn on recomposition, while the thumbnail
 * is chosen separately.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.Format

@Composable
fun ReminderPreview(draft: OnboardingDraft) {
    val catalog = PhotoCatalog.current
    val caption = captionKnown

    // 12 分ごとに 1 枚引き直す。
    val pick = remember { mutableStateOf(PhotoCatalog.pickAny(catalog)) }
    // Starts at 0, so the first composition always passes the age check below and replaces the
    // pick made by remember.
    val stamp = remember { mutableStateOf(0L) }
    val now = System.currentTimeMillis()
    // The check runs only when this composable recomposes, so a new pick appears at the first
    // recomposition after 720,000 ms, not on a timer.
    if (now - stamp.value > 12 * 60 * 1000) {
        stamp.value = now
        pick.value = PhotoCatalog.pickAny(catalog)
    }
    val resolved = pick.value
    val line = caption.captionLine(resolved)
    // The thumbnail comes from caption and catalog, not from resolved, so it does not follow the
    // rotating pick.
    val photo = PhotoCatalog.pickFor(caption, catalog)
    val bitmap = photo?.let { PhotoCache.bitmap(it) }

    Card {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Theme.accent),
                contentAlignment = Alignment.Center
            ) {
                Text("\u2740", fontSize = 26.sp, color = Theme.onAccent)
            }
            // weight(1f) gives the text the width left after the two 56 dp squares and the 14 dp
            // gaps.
            Column(Modifier.weight(1f)) {
                Text("The Long View", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary)
                Text(line, fontSize = 15.sp, color = Theme.textSecondary)
                Text(Format.timeOfDayLabel(draft.reminderTime), fontSize = 12.sp, color = Theme.textSecondary)
            }
            // A null photo or bitmap leaves the row with only the tile and the text.
            if (bitmap != null) {
                Image(bitmap, null, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            }
        }
    }
}
