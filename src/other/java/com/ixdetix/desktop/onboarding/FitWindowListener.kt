/*
 * Re-runs fitWindow for the panel each time the watched component is resized, passing the same
 * shared adjusting flag on every event.
 */
package com.ixdetix.desktop.onboarding

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javafx.embed.swing.JFXPanel

import kotlin.jvm.internal.Ref

class FitWindowListener(
    private val panel: JFXPanel,
    private val adjusting: Ref.BooleanRef,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        fitWindow(panel, adjusting)
    }
}
