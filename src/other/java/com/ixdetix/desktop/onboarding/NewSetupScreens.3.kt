/*
 * Shows a generic scrollable picker that keeps three fixed-height rows visible, with a tinted band
 * marking the middle one. The list state starts on the passed selection, and a snap fling settles
 * scrolling onto row boundaries. A coroutine tied to the list state waits for each scroll to stop,
 * works out which item sits under the band from the first visible index and its pixel offset,
 * scrolls to it and hands that item to the caller.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

// Centered wheel picker (LazyColumn + snap fling, center row highlighted).
// Reports the picked item after each scroll settles.
@Composable
private fun <T> Wheel(items: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    val rowH = 38.dp
    // If selected is not in items, indexOf gives -1 and the picker starts at the first item.
    val listState = rememberLazyListState(items.indexOf(selected).coerceAtLeast(0))
    // Kept in pixels so it can be compared with firstVisibleItemScrollOffset, which is also in
    // pixels.
    val rowPx = with(LocalDensity.current) { rowH.toPx() }

    // Skip the initial value, then react each time scrolling stops.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .drop(1)
            .filter { !it }
            .collect {
                // Round to the nearest row, snap it into the centre slot and report it.
                val first = listState.firstVisibleItemIndex
                // With rowPx 38, an offset of 25 passes half a row (19), so the next item counts
                // as centred; the size check keeps the last item from moving past the end.
                val centered = if (listState.firstVisibleItemScrollOffset > rowPx / 2
                    && first + 1 < items.size
                ) {
                    first + 1
                } else {
                    first
                }
                listState.animateScrollBy(
                    value = centered * rowPx - listState.firstVisibleItemScrollOffset
                )
                // getOrNull skips the callback when no item exists at that index, as with an empty
                // list.
                items.getOrNull(centered)?.let { onSelect(it) }
            }
    }

    // Three rows plus 12dp equals three rows plus the 6dp top and bottom padding, so the visible
    // area holds exactly three rows, for example 126dp when rowH is 38dp.
    Box(Modifier.fillMaxWidth().height(rowH * 3 + 12.dp).padding(horizontal = 12.dp, vertical = 6.dp)) {
        // highlight band behind the centered row
        Box(
            Modifier.align(Alignment.Center).fillMaxWidth().height(rowH)
                .clip(RoundedCornerShape(10.dp))
                .background(Theme.accent.copy(alpha = 0.10f))
        )
        // Declared after the band so the rows draw over it.
        LazyColumn(
            state = listState,
            // rowH top padding centers the first item (scrollOffset 0 == selected)
            contentPadding = PaddingValues(vertical = rowH),
            flingBehavior = rememberSnapFlingBehavior(lazyListState = listState),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Every row is exactly rowH tall, which the index-from-offset arithmetic above depends
            // on.
            items(items) { item ->
                Box(Modifier.height(rowH).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(label(item), fontFamily = MonoFamily, fontSize = 15.sp)
                }
            }
        }
    }
}
