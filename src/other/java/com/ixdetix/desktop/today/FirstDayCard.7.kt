/*
 * Shows a callout bubble beside a target rectangle, sized and placed from the chosen side, the
 * layout direction and the screen size. A full-screen Canvas layer draws through bubbleDraw, while
 * a padded Row holding the text and an optional close button is laid out through bubbleMeasure at
 * the same x, y and width. Both layers share the remembered heightState and stay transparent while
 * bubbleHeight reports zero.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import kotlin.math.max
import kotlin.math.min

@Composable
private fun Bubble(
    text: String,
    side: Side,
    rect: Rect,
    screen: Size,
    faint: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Horizontal space available for the bubble on its side of the target.
    val room = if (side == Side.TRAILING) {
        (if (rtl) rect.left else screen.width - rect.right) - bubblePx(density, 40)
    } else {
        // Above or below, the bubble may span the screen width less a fixed margin.
        screen.width - bubblePx(density, 48)
    }
    // Caps the width and clamps it at zero, so a target hugging the screen edge cannot give a
    // negative width; if screen width is 1000, rect.right is 700 and bubblePx(density, 40) gives
    // 40, room is 260 and width is 260.
    val width = min(room, bubblePx(density, if (faint) 300 else 320)).coerceAtLeast(0f)
    // The centred case clamps x into the margins, e.g. centre 50 and width 300 give -100, raised
    // to the lower bound; the max keeps the upper bound from falling below the lower, which
    // coerceIn would reject.
    val x = if (side == Side.TRAILING) {
        if (rtl) rect.left - bubblePx(density, 16) - width else rect.right + bubblePx(density, 16)
    } else {
        (rect.center.x - width / 2).coerceIn(
            bubblePx(density, 16),
            max(bubblePx(density, 16), screen.width - width - bubblePx(density, 16)),
        )
    }
    val surface = Theme.cardBackground
    // Alpha is zero unless faint, so the second background tints only faint bubbles.
    val shade = Theme.textPrimary.copy(alpha = if (faint) 0.08f else 0f)
    // Remembered across recompositions, so a change to the stored height recomposes the code that
    // reads it.
    val heightState = remember { mutableStateOf(0) }
    val y = when (side) {
        Side.BELOW -> rect.bottom + bubblePx(density, 14)
        // Until a height is measured, this places the bubble's bottom at the gap above the target,
        // which is why both layers start hidden.
        Side.ABOVE -> rect.top - bubblePx(density, 14) - bubbleHeight(heightState)
        Side.TRAILING -> rect.top + bubblePx(density, 16)
    }

    // Both layers stay invisible until the bubble's height has been measured.
    Canvas(Modifier.fillMaxSize().alpha(if (bubbleHeight(heightState) == 0) 0f else 1f)) {
        bubbleDraw(surface, shade, density, side, rect, y, rtl, x, width, heightState, this)
    }
    // Modifier order matters: the shadow clips the backgrounds to the rounded shape, and the
    // padding sits inside them.
    Row(
        modifier = Modifier
            .layout { measurable, constraints ->
                bubbleMeasure(width, heightState, x, y, this, measurable, constraints)
            }
            .alpha(if (bubbleHeight(heightState) == 0) 0f else 1f)
            .shadow(6.dp, RoundedCornerShape(18.dp))
            .background(surface)
            .background(shade)
            .padding(
                start = 16.dp,
                top = if (faint) 8.dp else 12.dp,
                end = if (onClose != null) 4.dp else 16.dp,
                bottom = if (faint) 8.dp else 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text whatever width the close button leaves.
        Text(
            text = text,
            fontSize = if (faint) 14.sp else 16.sp,
            color = if (faint) Theme.textSecondary else Theme.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
            style = LocalTextStyle.current.copy(lineBreak = LineBreak.Heading),
        )
        if (onClose != null) {
            CloseButton(onClose)
        }
    }
}
