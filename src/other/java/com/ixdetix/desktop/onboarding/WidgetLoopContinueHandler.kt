/*
 * Adapts a plain callback into a JavaFX mouse handler that ignores the event and calls onContinue.
 */
package com.ixdetix.desktop.onboarding

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

private class WidgetLoopContinueHandler(private val onContinue: () -> Unit) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) = onContinue()
}
