/*
 * Supplies the Compose pieces for the install-link onboarding step: a title whose app name is
 * highlighted, a tinted "sent" pill, and per-device icon box fractions. installLinkTitle returns
 * an AnnotatedString for a caller to render, SentTag takes its label from InstallLinkCopy, and
 * Device.size maps each device to a width-height pair.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.InstallLinkCopy

/** Builds the title, styling the first occurrence of the trimmed app name in accent serif italic. */
@Composable
fun installLinkTitle(title: String, appName: String): AnnotatedString {
    // Trimmed so that padding spaces in the supplied name don't prevent a match.
    val name = appName.trim()
    return buildAnnotatedString {
        // indexOf is case-sensitive and finds only the first match; -1 leaves the whole title
        // unstyled.
        val start = title.indexOf(name)
        if (start < 0) {
            append(title)
        } else {
            append(title.substring(0, start))
            withStyle(
                SpanStyle(
                    color = Theme.accent,
                    fontWeight = FontWeight.Medium,
                    fontStyle = FontStyle.Italic,
                    fontFamily = Theme.displaySerif,
                ),
            ) { append(name) }
            // For "Install Foo today" with name "Foo", start is 8, so "Foo" is styled and the tail
            // begins at index 11 with " today".
            append(title.substring(start + name.length))
        }
    }
}

/** The small "sent" pill. Pure accent tint. */
@Composable
private fun SentTag() {
    // The outer end padding spaces the pill from its neighbours, while the padding after
    // background insets the text inside the tint.
    Box(
        Modifier
            .padding(end = 12.dp)
            .clip(RoundedCornerShape(50))
            .background(Theme.accent.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            InstallLinkCopy.sentTag(),
            color = Theme.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A device's icon bounding box (width, height) as fractions. */
private fun Device.size(): Pair<Float, Float> = when (this) {
    // With no else branch, every Device value needs its own case here.
    Device.TABLET -> 0.22f to 0.17f
    Device.LAPTOP -> 0.25f to 0.17f
    Device.PHONE -> 0.10f to 0.19f
    Device.DESKTOP -> 0.23f to 0.20f
    Device.WATCH -> 0.10f to 0.22f
}
