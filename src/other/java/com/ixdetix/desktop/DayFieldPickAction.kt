/*
 * Click action that reports the chosen day, then sets the open flag to false, in that order.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.DayKey

internal class DayFieldPickAction(
    private val onPick: (DayKey) -> Unit,
    private val candidate: DayKey,
    private val isOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onPick(candidate)
        isOpen.value = false
    }
}
