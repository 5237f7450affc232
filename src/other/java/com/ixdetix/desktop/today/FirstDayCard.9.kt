/*
 * Draws the heading bar of a first-day tips card and supplies geometry helpers for a guided tour
 * overlay. The bar is a rounded, shadowed strip at most 540 dp wide, with a centered title of up
 * to two lines and a close button at its right edge. Tour positions flow one way: recordSpotFrame
 * writes each spot's bounds into the shared TourModel.frames map, and spotFrame later reads them
 * back, so a spot has no frame until it has been recorded.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Composable
private fun TitleBar(modifier: Modifier, flush: Boolean, onClose: () -> Unit) {
    // Modifier order matters: the 16 dp gutter comes before the width cap, so it stays outside the
    // card, and the shadow precedes the background so both use the rounded shape; flush drops the
    // top gap to zero.
    Box(modifier.padding(top = if (flush) 0.dp else 4.dp)
        .padding(horizontal = 16.dp)
        .widthIn(max = 540.dp)
        .fillMaxWidth()
        .shadow(6.dp, RoundedCornerShape(18.dp))
        .background(Theme.cardBackground)
        .heightIn(min = 56.dp).padding(horizontal = 4.dp)) {
        // The 44 dp end padding keeps the centered text clear of the close button sitting at the
        // right edge.
        Text(
            t("2 quick tips to get you started"),
            modifier = Modifier.align(Alignment.Center).padding(start = 12.dp, end = 44.dp, top = 8.dp, bottom = 8.dp),
            color = Theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif, textAlign = TextAlign.Center, maxLines = 2,
        )
        CloseButton(onClose, Modifier.align(Alignment.CenterEnd))
    }
}

// ── The guided tour ────────────

private fun px(density: Density, v: Float) = with(density) { v.dp.toPx() }

/**
 * Converts a dp count to pixels at the given density, as the Float overload does; at density 2, 6
 * gives 12 px.
 */
private fun px(density: Density, v: Int) = with(density) { v.dp.toPx() }

// Frame of a tour spot, moved into the overlay's own coordinates.
private fun spotFrame(tour: TourModel, spot: TourSpot, origin: Offset): Rect? {
    // A spot that has not been recorded has no entry, so the caller gets null and can skip it.
    val abs = tour.frames[spot] ?: return null
    // For example, a spot at root (100, 200) with the overlay origin at (40, 50) becomes (60,
    // 150).
    return abs.translate(Offset(-origin.x, -origin.y))
}

// Stores the spot's bounds in root coordinates once it has been laid out.
private fun recordSpotFrame(tour: TourModel, spot: TourSpot, it: LayoutCoordinates) {
    // Each later layout overwrites the entry, so the stored frame follows the spot when it moves.
    tour.frames[spot] = Rect(it.positionInRoot(), it.size.toSize())
}
