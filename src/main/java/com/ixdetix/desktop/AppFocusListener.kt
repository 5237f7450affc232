/*
 * Relays AWT window focus events to two app-wide singletons, so both learn when the window becomes
 * or stops being active.
 */
package com.ixdetix.desktop

import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.report.FeedbackPrompt

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * Forwards window focus changes to the feedback prompt and the app lock settings.
 */
class AppFocusListener : WindowFocusListener {
    /**
     * Both handlers ignore the event object and forward only whether focus was gained or lost.
     */
    override fun windowGainedFocus(e: WindowEvent) {
        FeedbackPrompt.isWindowActive = true
        AppLockSettings.windowGainedFocus()
    }

    override fun windowLostFocus(e: WindowEvent) {
        FeedbackPrompt.isWindowActive = false
        AppLockSettings.windowLostFocus()
    }
}
