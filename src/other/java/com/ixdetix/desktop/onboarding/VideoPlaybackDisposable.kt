/*
 * Runs when the intro video's Compose effect ends. If playback started but finishedWithVideo is
 * still false, it sends an early-exit event through vtrack. It then queues the player for disposal
 * on the JavaFX thread.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import javafx.application.Platform
import javafx.scene.media.MediaPlayer

class VideoPlaybackDisposable(
    private val hasStarted: MutableState<Boolean>,
    private val finishedWithVideo: MutableState<Boolean>,
    private val position: MutableDoubleState,
    private val watched: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
    private val holder: Array<MediaPlayer?>,
) : DisposableEffectResult {
    /**
     * Because disposal is queued, DisposePlayerTask reads holder[0] later on the JavaFX thread,
     * not at the moment dispose runs.
     */
    override fun dispose() {
        // If the user backs out without finishing,
        // note how far they actually got.
        if (hasStarted.value && !finishedWithVideo.value) {
            // second is the current playhead and seconds is the watched total, both cut down by
            // toInt. For example, position 40.6 and watched 25.2 are sent as 40 and 25.
            vtrack(
                position,
                furthest,
                duration,
                "intro_video_left_app",
                mapOf(
                    "second" to position.doubleValue.toInt(),
                    "seconds" to watched.doubleValue.toInt(),
                ),
            )
        }
        // JavaFX needs to dispose from its own thread.
        Platform.runLater(DisposePlayerTask(holder))
    }
}
