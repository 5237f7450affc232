/*
 * Compose layout pieces for desktop screens: a padded card that stacks a header over its body,
 * title and subtitle text styled from Theme, a scrolling section that shows two content columns
 * side by side or stacked, and a row that gives two cards a shared height. The side-by-side choice
 * always comes from wantsTwoColumns, which compares the available width with
 * Theme.twoColumnContentWidth. EqualHeightRow measures both children and publishes the taller
 * height through LocalRowMinHeight, which children read and apply themselves.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The 0.dp default means no minimum height wherever EqualHeightRow's side-by-side branch does not
 * provide a value.
 */
val LocalRowMinHeight = compositionLocalOf { 0.dp }

@Composable
fun BigCard(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = modifier) {
        // The header and body share one column, so both sit inside the same 18.dp inner padding.
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), content = {
            header()
            content()
        })
    }
}

@Composable
fun CardTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = Theme.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Theme.displaySerif
    )
}

@Composable
fun CardSubtitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(top = 2.dp),
        color = Theme.textSecondary,
        fontSize = 13.sp,
    )
}

// ── Adaptive two-column section ──────────────────────────────────────────────
// Side by side once the available width reaches the theme's two-column width, stacked otherwise.
@Composable
fun AdaptiveTwoColumn(
    modifier: Modifier = Modifier,
    primaryWeight: Float = 0.5f,
    header: (@Composable () -> Unit)? = null,
    topPadding: Dp? = null,
    scrollState: androidx.compose.foundation.ScrollState = androidx.compose.foundation.rememberScrollState(),
    primary: @Composable ColumnScope.() -> Unit,
    secondary: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val two = wantsTwoColumns()
        // An explicit topPadding wins; otherwise a narrow window with no topPadding gets 16.dp and
        // a wide one gets 28.dp.
        val pad = topPadding ?: if (two) 28.dp else 16.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(start = if (two) 28.dp else 16.dp, end = if (two) 28.dp else 16.dp, bottom = 28.dp),
        ) {
            if (header != null) {
                Box(modifier = Modifier.padding(top = pad)) { header() }
            }
            if (two) {
                // With a header, pad sits above the header and a fixed 16.dp separates it from the
                // columns; without one, pad goes here instead.
                Row(modifier = Modifier.fillMaxWidth().padding(top = if (header != null) 16.dp else pad)) {
                    Column(modifier = Modifier.weight(primaryWeight), content = primary)
                    // The two weights always add up to 1, so a primaryWeight of 0.6 gives a 60/40
                    // split. Compose requires each weight to be positive, so primaryWeight must
                    // lie strictly between 0 and 1.
                    Column(modifier = Modifier.weight(1f - primaryWeight), content = secondary)
                }
            } else {
                Column(modifier = Modifier.fillMaxWidth().padding(top = if (header != null) 16.dp else pad), content = primary)
                // Only the stacked layout puts a fixed 16.dp gap between primary and secondary.
                Spacer(Modifier.height(16.dp))
                Column(modifier = Modifier.fillMaxWidth(), content = secondary)
            }
        }
    }
}

/**
 * Because the test is >=, a width exactly equal to the threshold already counts as wide.
 */
fun BoxWithConstraintsScope.wantsTwoColumns(): Boolean = maxWidth >= Theme.twoColumnContentWidth

// ── Equal-height paired cards ─────────────────────────────────────────────────
@Composable
fun EqualHeightRow(
    modifier: Modifier = Modifier,
    gap: Dp = 20.dp,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = modifier) {
        // Measured heights of both cards; the taller one becomes the shared minimum.
        var a by remember { mutableIntStateOf(0) }
        var b by remember { mutableIntStateOf(0) }
        // a and b are pixel heights from onSizeChanged, converted to dp. On the first frame both
        // are 0, so the minimum is 0.dp. After measuring, heights of 300px and 420px at density 2
        // give 210.dp.
        val rowMinHeight = with(LocalDensity.current) { maxOf(a, b).toDp() }
        if (wantsTwoColumns()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                // Each height write changes state and causes recomposition. The shared minimum is
                // the taller height, so the taller card keeps its size and the loop settles.
                Box(modifier = Modifier.weight(1f).onSizeChanged { a = it.height }) {
                    CompositionLocalProvider(LocalRowMinHeight provides rowMinHeight) { first() }
                }
                Box(modifier = Modifier.weight(1f).onSizeChanged { b = it.height }) {
                    CompositionLocalProvider(LocalRowMinHeight provides rowMinHeight) { second() }
                }
            }
        } else {
            // Stacked cards get no LocalRowMinHeight from here, so they see the surrounding value.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
                first()
                second()
            }
        }
    }
}

/**
 * Gives the same width test to callers that hold the scope as a value rather than as a receiver.
 */
fun wantsTwoColumnsIn(scope: BoxWithConstraintsScope): Boolean = with(scope) { wantsTwoColumns() }

/**
 * A tap is recorded only when both area and tag are non-null; otherwise the call does nothing.
 */
private fun statRowAreaTap(area: String?, tag: String?) {
    if (tag != null && area != null) {
        Stats.tap(area, tag)
    }
}
