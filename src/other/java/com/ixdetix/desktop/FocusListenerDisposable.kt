/*
 * Effect cleanup that unregisters a focus listener from the scope's window; it needs the same
 * instance that was added.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class FocusListenerDisposable(
    private val windowScope: FrameWindowScope,
    private val listener: AppRootFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowFocusListener(listener)
    }
}
