/*
 * Disposes whatever player sits in the holder's first slot when run, and does nothing if that slot
 * is null.
 */
package com.ixdetix.desktop.onboarding

import javafx.scene.media.MediaPlayer

internal class DisposePlayerTask(private val holder: Array<MediaPlayer?>) : Runnable {
    override fun run() {
        holder[0]?.dispose()
    }
}
