/*
 * Detaches the given focus listener from the scope's AWT window when Compose disposes the effect.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/**
 * Removes the focus listener when compose leaves window scope.
 */
class WindowFocusListenerRemover(
    private val scope: FrameWindowScope,
    private val listener: AppFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener must be the instance that was added, or the window keeps notifying it.
        scope.window.removeWindowFocusListener(listener)
    }
}
