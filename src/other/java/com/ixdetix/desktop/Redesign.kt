/*
 * Supplies shared presentation pieces for preview screens: a craving handler passed through
 * composition, fixed layout factors, a blur modifier that also hides the blurred content from
 * accessibility, an accent pill button and a centred overlay slot. Callers place PreviewOverlay
 * inside a Box, so it can centre itself.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The live "start a craving" handler. */
val LocalStartCraving = compositionLocalOf<() -> Unit> { {} }

// ── Responsive geometry: fixed reference factors per layout track ────────────
const val TLV_PHONE_FACTOR = 1.45f
const val TLV_SIDEBAR_FACTOR = 2.1750002f

// ── Hierarchy CompositionLocals ──────────────────────────────────────────────

private val LocalRowMinHeight = compositionLocalOf { 0.dp }

// ── Shared presentation helpers ──────────────────────────────────────────────

fun Modifier.previewBlur(radius: Dp = 14.dp): Modifier =
    blur(radius).clearAndSetSemantics { }

/**
 * Draws a single-line accent pill that acts as a button and runs the tap callback from rememberTap
 * before the caller's onClick.
 */
@Composable
fun PreviewPill(title: String, tag: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val tap = rememberTap(tag)
    // Order matters here: clip comes before background and clickable, so both the fill and the
    // ripple follow the 50 percent rounded shape. Padding comes last, so the inset area also takes
    // clicks.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Theme.accentInk)
            .clickable(role = Role.Button) { tap(); onClick() }
            .padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) { Text(title, color = Theme.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

/**
 * Works only as an extension on BoxScope, because Modifier.align needs the enclosing Box.
 */
@Composable
fun BoxScope.PreviewOverlay(content: @Composable () -> Unit) {
    // Centred in the enclosing box; the content sets its own size and anchor.
    Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.TopStart) { content() }
}
