/*
 * Converts a 24-hour start time into 12-hour picker state and back through hour24.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.abs

/**
 * 12-hour hour, minute and AM/PM flag held as observable state.
 * The initial minute is the entry of [minutes] closest to the requested one.
 */
class PickedTime(initialHour: Int, initialMinute: Int, val minutes: List<Int>) {
    /**
     * Hours 0 and 12 both show as 12, and 15 shows as 3.
     */
    var hour12 by mutableStateOf(if (initialHour % 12 == 0) 12 else initialHour % 12)
    /**
     * An empty list gives 0, and ties keep the earlier entry, so 5 with [0, 10] picks 0.
     */
    var minute by mutableStateOf(minutes.minByOrNull { abs(it - initialMinute) } ?: 0)
    var isPm by mutableStateOf(initialHour >= 12)

    val hour24: Int
        get() = when {
            isPm && hour12 != 12 -> hour12 + 12
            !isPm && hour12 == 12 -> 0
            else -> hour12
        }
}
