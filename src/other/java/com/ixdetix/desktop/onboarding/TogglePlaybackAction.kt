/*
 * Turns toggle into a no-argument callback that forwards one player holder and the shared Compose
 * playback states.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import javafx.scene.media.MediaPlayer

internal class TogglePlaybackAction(
    private val holder: Array<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val position: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
    private val hasStarted: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The array itself is passed, not its element, so toggle can see a player stored in the slot
     * after this action was built.
     */
    override fun invoke() {
        toggle(holder, isPlaying, position, furthest, duration, hasStarted)
    }
}
