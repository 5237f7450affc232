/*
 * Draws an onboarding hero card as one stateless composable that stacks an accent fill, an
 * optional photo, a gradient scrim and two text blocks in a single Box, where each later child
 * paints over the earlier ones.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Rounded accent card with the trimmed [reason] as an italic serif headline at the top,
 * over an optional cropped [photo] and a dark gradient, and the [label] plus [timeText]
 * at the bottom left. The headline font gets smaller as the reason gets longer.
 */
@Composable
fun ReasonTimeHero(
    reason: String,
    timeText: String,
    photo: ImageBitmap?,
    modifier: Modifier,
    label: String = t("TIME YOU CAN WIN BACK"),
) {
    // Trimming first means leading and trailing whitespace is neither shown nor counted in the
    // length that picks the font size.
    val r = reason.trim()
    // Thresholds are inclusive: 14 characters gets 40.sp, 15 gets 30.sp, 31 gets 24.sp, and
    // anything past 60 gets 20.sp.
    val rSize = when {
        r.length <= 14 -> 40.sp
        r.length <= 30 -> 30.sp
        r.length <= 60 -> 24.sp
        else           -> 20.sp
    }
    // Clipping comes before the background, so the accent fill, photo and scrim all take the 24.dp
    // rounded corners.
    Box(modifier
        .clip(RoundedCornerShape(24.dp))
        .background(Theme.accent)) {
        // With a null photo the accent color shows through the gradient; Crop fills the card and
        // cuts off any overflow.
        photo?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // dark gradient so the text on top stays readable
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(.6f), Color.Transparent, Color.Black.copy(.65f)))))

        // The headline is capped at four lines even at 20.sp.
        Text(r, Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 14.dp),
            color = Color.White, fontSize = rSize, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif, textAlign = TextAlign.Center, maxLines = 4)
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Text(label, color = Color.White.copy(.9f), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
            // The time is kept to one line at a fixed 34.sp.
            Text(timeText, color = Color.White, fontSize = 34.sp, fontFamily = Theme.displaySerif, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}
