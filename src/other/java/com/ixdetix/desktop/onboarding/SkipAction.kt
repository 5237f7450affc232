/*
 * Turns skip into a no-argument callback, handing it the player holder, the playback states, the
 * leaving flag and onFinish.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

import javafx.scene.media.MediaPlayer

internal class SkipAction(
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
     * leaving is passed as the same AtomicBoolean instance, so every action built with that
     * instance shares one flag.
     */
    override fun invoke() {
        skip(finishedWithVideo, holder, position, watched, furthest, duration, leaving, onFinish)
    }
}
