/*
 * Draws one selectable plan tile for an upgrade offer, filled from an OfferPlanOption. A large
 * tile spans the full width and shows the total price, while a compact tile fills the space its
 * caller gives it and splits the amount from its unit. Tapping anywhere on the card reports the
 * option's productId through onSelect. The on flag only adds an accent border.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

/**
 * The caller's modifier sets the outer Box's size. The Column fills that box (compact) or its
 * width (large), so sizing is chosen outside this function.
 */
@Composable
private fun PlanTile(
    option: OfferPlanOption,
    large: Boolean,
    on: Boolean,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    // The Box lets the optional pill sit on top of the card. The pill aligns itself to the top
    // centre, so the TopStart default only places the Column.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Unselected cards get a 0dp transparent stroke instead of no border. The clickable comes
        // before the padding, so taps on the padding count too, and the 16dp top padding keeps the
        // name clear of the pill.
        Column(
            modifier = (if (large) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
                .clip(Theme.cardShape)
                .background(Theme.cardBackground)
                .border(
                    if (on) BorderStroke(2.dp, Theme.accent) else BorderStroke(0.dp, Color.Transparent),
                    Theme.cardShape,
                )
                .clickable { onSelect(option.productId) }
                .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = if (large) 12.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(option.name, color = Theme.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The text depends on the mode. Large shows total at 24sp; compact shows only the
            // first part of amountAndUnit, with the second part on the next line.
            Text(
                if (large) option.total else option.amountAndUnit.first,
                color = Theme.textPrimary,
                fontSize = if (large) 24.sp else 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // An empty unit becomes a single space, so the line still takes up height in compact
            // tiles.
            if (!large) Text(
                option.amountAndUnit.second.ifEmpty { " " },
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
            // A null monthly is shown as a space for the same reason, keeping this last line
            // present in every tile.
            Text(
                option.monthly ?: " ",
                color = Theme.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Because it is drawn after the Column, the pill paints over the card, and the -12dp
        // offset lifts it across the top edge.
        option.pill?.let {
            Text(
                it,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-12).dp)
                    .background(Theme.accent, RoundedCornerShape(50))
                    .padding(horizontal = if (large) 10.dp else 7.dp, vertical = 3.dp),
                color = Theme.onAccent,
                fontSize = if (large) 12.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
