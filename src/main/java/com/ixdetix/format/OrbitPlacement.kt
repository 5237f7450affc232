/*
 * Spreads five slots evenly round a circle centred at (0.5, 0.5): BASE_ANGLES sit 72 degrees
 * apart, and turn rotates all of them together.
 */
package com.ixdetix.format

import kotlin.math.cos
import kotlin.math.sin

/** Positions on a circle around the middle of a unit square; [center] gives the normalized
 *  x/y of one slot, turned by a number of degrees. */
object OrbitPlacement {

    // Default circle radius, as a fraction of the unit square.
    const val RADIUS = 0.34f

    val BASE_ANGLES = floatArrayOf(234f, 306f, 18f, 90f, 162f)

    fun center(index: Int, turn: Float, radius: Float = RADIUS): Pair<Float, Float> {
        // Index must be 0 to 4, or the array read throws. For example, index 3 with turn 0 gives
        // 90 degrees, so the slot lands at (0.5, 0.84).
        val a = Math.toRadians((BASE_ANGLES[index] + turn).toDouble())
        return ((0.5 + radius * cos(a)).toFloat()) to ((0.5 + radius * sin(a)).toFloat())
    }
}
