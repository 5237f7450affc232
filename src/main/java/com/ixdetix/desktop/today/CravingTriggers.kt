/*
 * Shows a full-screen choice after a craving and passes the chosen trigger to the caller through
 * one callback: a tile's enum value, or null from Skip. The grid is built from
 * CravingTrigger.entries, so tiles follow the enum's declaration order. Each tile's text and icon
 * come from the label and icon extension properties below. No selection state is kept here; every
 * tap goes straight to onPick.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.domain.CravingTrigger
import com.ixdetix.format.i18n.t

/** Optional, single-tap "what set it off?" chooser shown after a craving. Tinted tiles in rows
 * of two, plus a text button that picks `null`; every string through [t]. */
@Composable
fun CravingTriggerGrid(modifier: Modifier, onPick: (CravingTrigger?) -> Unit) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one before Skip both have weight 1f, so they split the leftover
        // height evenly, keeping the heading and grid vertically centred with Skip near the
        // bottom.
        Spacer(Modifier.weight(1f))
        Text(t("You got through this craving"), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif)
        Text(t("What set it off? (optional)"), color = Color.White.copy(alpha = 0.85f), fontSize = 17.sp)
        // The two mappings below cover six entries, so chunked(2) gives three full rows; if the
        // count were odd, the lone last tile would be the only weighted child in its Row and would
        // span its full width.
        CravingTrigger.entries.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { trigger ->
                    Column(
                        Modifier.weight(1f).heightIn(min = 92.dp)
                            .background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                            .clickable(role = Role.Button) { onPick(trigger) }.padding(12.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The description is null because the label Text under the icon already
                        // names the tile.
                        Icon(trigger.icon, null, tint = Color.White)
                        Text(trigger.label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // Skip reuses onPick with null; tapping it or any tile again just calls onPick again.
        TextButton({ onPick(null) }) { Text(t("Skip")) }
    }
}

/**
 * Neither when has an else branch, so a new CravingTrigger entry fails to compile until both label
 * and icon map it; labels call t on every read.
 */
val CravingTrigger.label: String get() = when (this) {
    CravingTrigger.STRESS -> t("Stress"); CravingTrigger.COFFEE -> t("Coffee")
    CravingTrigger.ALCOHOL -> t("Alcohol"); CravingTrigger.AFTER_FOOD -> t("After food")
    CravingTrigger.BOREDOM -> t("Boredom"); CravingTrigger.OTHER -> t("Other")
}

val CravingTrigger.icon: ImageVector get() = when (this) {
    CravingTrigger.STRESS -> Icons.Filled.Bolt
    CravingTrigger.COFFEE -> Icons.Filled.LocalCafe
    CravingTrigger.ALCOHOL -> Icons.Filled.LocalBar
    CravingTrigger.AFTER_FOOD -> Icons.Filled.Restaurant
    CravingTrigger.BOREDOM -> Icons.Filled.HourglassEmpty
    CravingTrigger.OTHER -> Icons.Filled.MoreHoriz
}
