/*
 * Turns repeat into a no-argument callback. firstActionShot is a Double fixed when the action is
 * built, while the Compose states are passed as shared objects.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import javafx.scene.media.MediaPlayer

internal class RepeatAction(
    private val holder: Array<MediaPlayer?>,
    private val firstActionShot: Double,
    private val hasEnded: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val position: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
) : () -> Unit {
    /**
     * The arguments must stay in repeat's parameter order.
     */
    override fun invoke() {
        repeat(holder, firstActionShot, hasEnded, isPlaying, position, furthest, duration)
    }
}
