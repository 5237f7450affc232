/*
 * Turns getStarted into a no-argument callback that takes the same holder, states, leaving flag
 * and onFinish as the skip actions.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

import javafx.scene.media.MediaPlayer

internal class GetStartedAction(
    private val finishedWithVideo: MutableState<Boolean>,
    private val holder: Array<MediaPlayer?>,
    private val watched: MutableDoubleState,
    private val position: MutableDoubleState,
    private val furthest: MutableDoubleState,
    private val duration: MutableDoubleState,
    private val leaving: AtomicBoolean,
    private val onFinish: () -> Unit,
) : () -> Unit {
    /**
     * Here watched comes before position, the reverse of skip's order. Both are
     * MutableDoubleState, so swapping them would still compile.
     */
    override fun invoke() {
        getStarted(
            finishedWithVideo, holder, watched, position, furthest, duration,
            leaving, onFinish
        )
    }
}
