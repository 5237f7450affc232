package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

// Swatch painted in the other ink; clicking it switches to that ink.
@Composable
private fun InkToggle(ink: PhotoInk, onInkChange: (PhotoInk) -> Unit) {
    // Any ink other than LIGHT toggles to LIGHT.
    val next = if (ink == PhotoInk.LIGHT) PhotoInk.DARK else PhotoInk.LIGHT
    // The swatch is painted in the target ink, but stateDescription reports the current ink, so
    // screen readers announce the active state rather than the color shown. Clipping comes before
    // the background so the fill follows the rounded corners.
    Box(
        modifier = Modifier
            .size(34.dp, 26.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(next.veil)
            .border(1.dp, Theme.divider, RoundedCornerShape(7.dp))
            .clickable(role = Role.Button) { onInkChange(next) }
            .semantics { stateDescription = ink.name },
        contentAlignment = Alignment.Center,
    ) {
        // Drawn in next.text on next.veil, the sample previews how text reads in the other ink.
        Text(
            text = t("Aa"),
            color = next.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
