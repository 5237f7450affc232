/*
 * A Runnable that disposes whatever MediaPlayer sits in the holder's first slot when it runs.
 */
package com.ixdetix.desktop.onboarding

import javafx.scene.media.MediaPlayer

/**
 * The slot is read at run time, so a player stored after construction is still disposed.
 */
internal class WidgetLoopStepDisposeTask(private val holder: Array<MediaPlayer?>) : Runnable {
    override fun run() {
        // Release the player's media resources, if one was created.
        holder[0]?.dispose()
    }
}
