/*
 * Lets composables mark themselves as walkthrough targets: when a tour is provided, a layout
 * callback passes each element's coordinates and spot to onPositioned.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * The tour. When a view is inside the walkthrough it provides the live [TourModel]
 * through [LocalTour]; elsewhere it is null, so [tourSpot] does nothing and a
 * stray hotspot is never invented.
 */
val LocalTour = compositionLocalOf<TourModel?> { null }

private val Glow = Color(0xFFF2B33D)      // halo
private val Tint = Color.Black.copy(alpha = 0.22f)      // dark scrim

/**
 * Marks this element as a tour target: it reports its layout position into the
 * tour. Inert outside a tour.
 */
@Composable
fun Modifier.tourSpot(spot: TourSpot): Modifier {
    // With no tour in scope the modifier chain comes back unchanged, so no layout callback is
    // attached.
    val tour = LocalTour.current ?: return this
    // The callback is kept across recompositions until the tour or the spot changes.
    val onPlaced = remember(tour, spot) { { it: LayoutCoordinates -> onPositioned(tour, spot, it) } }
    // Compose runs the callback after layout and again whenever the element's global position may
    // have changed.
    return this.onGloballyPositioned(onPlaced)
}
