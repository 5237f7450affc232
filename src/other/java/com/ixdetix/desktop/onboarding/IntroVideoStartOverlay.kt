/*
 * A zero-argument function object that captures the intro video's Compose states, the player
 * holder, the leaving flag and the finish callback, and passes all of them unchanged to getStarted
 * each time it is invoked.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import javafx.scene.media.MediaPlayer

private class IntroVideoStartOverlay(
    private val finishedWithVideo: MutableState<Boolean>,
    private val holder: Array<MediaPlayer?>,
    private val watched: MutableDoubleState,
    private val position: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
    private val leaving: AtomicBoolean,
    private val onFinish: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The same state and holder objects are passed on every call, so getStarted sees the
        // current values.
        getStarted(finishedWithVideo, holder, watched, position, furthest, duration, leaving, onFinish)
    }
}
