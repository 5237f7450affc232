/*
 * Gives the overlay its own callback into skip, with the same arguments as SkipAction.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

import javafx.scene.media.MediaPlayer

internal class OverlaySkipAction(
    private val finishedWithVideo: MutableState<Boolean>,
    private val holder: Array<MediaPlayer?>,
    private val position: MutableDoubleState,
    private val watched: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
    private val leaving: AtomicBoolean,
    private val onFinish: () -> Unit,
) : () -> Unit {
    /**
     * position precedes watched here, matching skip. getStarted takes them the other way round, so
     * keep the orders distinct when editing.
     */
    override fun invoke() {
        skip(
            finishedWithVideo, holder, position, watched, furthest, duration,
            leaving, onFinish
        )
    }
}
