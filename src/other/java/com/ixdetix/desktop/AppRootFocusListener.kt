/*
 * Forwards each focus gain or loss of the window this listener is registered on to
 * AppLockSettings, ignoring the event itself.
 */
package com.ixdetix.desktop

import com.ixdetix.desktop.lock.AppLockSettings

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

internal class AppRootFocusListener : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent?) {
        AppLockSettings.windowGainedFocus()
    }

    override fun windowLostFocus(e: WindowEvent?) {
        AppLockSettings.windowLostFocus()
    }
}
