/*
 * Gives the overlay its own callback into repeat, with the same fixed firstActionShot and the same
 * shared states as RepeatAction.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import javafx.scene.media.MediaPlayer

internal class OverlayRepeatAction(
    private val holder: Array<MediaPlayer?>,
    private val firstActionShot: Double,
    private val hasEnded: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val position: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
) : () -> Unit {
    override fun invoke() {
        repeat(holder, firstActionShot, hasEnded, isPlaying, position, furthest, duration)
    }
}
