/*
 * A Compose effect cleanup that hands player disposal to the JavaFX application thread.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.DisposableEffectResult
import javafx.application.Platform
import javafx.scene.media.MediaPlayer

private class WidgetLoopStepOnDispose(private val holder: Array<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        // runLater only queues the task, so the player is disposed after dispose() returns.
        Platform.runLater(WidgetLoopStepDisposeTask(holder))
    }
}
