/*
 * Removes the resize listener from the panel when the Compose effect is disposed; it must be the
 * same listener instance that was added.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.DisposableEffectResult

import javafx.embed.swing.JFXPanel

class FitWindowDisposable(
    private val panel: JFXPanel,
    private val listener: FitWindowListener,
) : DisposableEffectResult {
    override fun dispose() {
        panel.removeComponentListener(listener)
    }
}
