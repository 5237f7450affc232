/*
 * Gives the overlay its own toggle callback, forwarding the same holder and states in the same
 * order as TogglePlaybackAction.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import javafx.scene.media.MediaPlayer

internal class OverlayToggleAction(
    private val holder: Array<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val position: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
    private val hasStarted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggle(holder, isPlaying, position, furthest, duration, hasStarted)
    }
}
