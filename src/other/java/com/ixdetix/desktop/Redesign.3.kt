/*
 * Two composables for desktop screens: an app icon whose side length follows a text size in sp,
 * and a header that places a title in a full-width box with an optional trailing slot. The header
 * draws its colour and font from Theme, and both use fixed dp and sp values.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** App icon sized relative to the title font, clipped to a rounded square
 *  with a soft lift shadow. */
@Composable
fun TlvSidebarIcon(
    titleSp: Float = 34f,
    modifier: Modifier = Modifier,
) {
    // The sp value goes through the current density, so the icon grows with the user's font scale.
    // At the default 34sp, with density and font scale at 1, the side is 34dp × 2.175 = 73.95dp.
    val size = with(LocalDensity.current) { (titleSp.sp).toDp() } * 2.175f
    // The corner radius is 22.5% of the side, about 16.6dp for the 73.95dp default.
    val shape = RoundedCornerShape(size * 0.225f)
    // A null contentDescription makes the icon decorative for accessibility services. Shadow and
    // clip share one shape, so the shadow's outline follows the rounded corners.
    Image(
        painter = painterResource("tlv_icon.png"),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .shadow(elevation = 4.dp, shape = shape, ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
            .clip(shape),
    )
}

/** Screen title in the display serif, either centered or start-aligned.
 *  [trailing] (optional) sits at the right edge without affecting the
 *  title's alignment.
 */
@Composable
fun ScreenHeader(
    title: String,
    startAligned: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The Box's contentAlignment places only the title. The trailing child sets its own alignment.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(bottom = 4.dp),
        contentAlignment = if (startAligned) Alignment.CenterStart else Alignment.Center,
    ) {
        // Centered titles keep wide horizontal insets so the trailing slot never overlaps them.
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = if (startAligned) 4.dp else 52.dp)
                .semantics { heading() },
            color = Theme.textPrimary,
            fontSize = 34.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif,
            textAlign = if (startAligned) TextAlign.Start else TextAlign.Center,
            lineHeight = 40.sp,
        )
        if (trailing != null) {
            // align overrides the Box's contentAlignment for this child. As the later child, it
            // draws on top of the title.
            Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
        }
    }
}
