/*
 * Lays out a video above a black button rail. Four buttons show while the video plays. refresh
 * swaps the first button's label and, once the video has ended, reveals the last two buttons in a
 * three-column grid.
 */
package com.ixdetix.desktop.onboarding

import java.awt.BorderLayout
import java.awt.Color
import java.awt.ComponentOrientation
import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.util.Locale
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke

internal class WindowsIntroPanel(
    video: JComponent,
    accessibleTitle: String,
    captions: List<String>,
    actions: List<() -> Unit>,
) : JPanel(BorderLayout()) {
    /**
     * Zero rows lets GridLayout add rows as the column count requires.
     */
    private val rail = JPanel(GridLayout(0, 4, 6, 4))
    /**
     * zip stops at the shorter list, so these buttons exist before the size check in init runs.
     */
    internal val buttons = captions.zip(actions).map { (caption, action) ->
        JButton(caption).apply {
            addActionListener { action() }
            // Enter on a focused button calls doClick, which fires the same action listener as a
            // mouse click.
            getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "intro-enter")
            actionMap.put("intro-enter", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent?) = doClick(0)
            })
        }
    }

    init {
        // Throws IllegalArgumentException unless there are exactly six captions and six actions.
        require(captions.size == 6 && actions.size == 6)
        accessibleContext.accessibleName = accessibleTitle
        rail.background = Color.BLACK
        rail.border = BorderFactory.createEmptyBorder(5, 8, 5, 8)
        buttons.take(4).forEach(rail::add)
        // The last two buttons start hidden and outside the rail, and refresh adds them later.
        buttons.drop(4).forEach { it.isVisible = false }
        add(video, BorderLayout.CENTER)
        add(rail, BorderLayout.SOUTH)
        // Apply the default locale's orientation to the panel and all its children.
        applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()))
        // The extra buttons are already hidden, so this only sets the first label and then
        // returns.
        refresh(captions[0], ended = false)
    }

    fun refresh(playLabel: String, ended: Boolean) {
        if (buttons[0].text != playLabel) buttons[0].text = playLabel
        // Skips the rework when the extra buttons already match ended, so repeated calls never add
        // a button twice.
        if (buttons[4].isVisible == ended) return
        buttons.drop(4).forEach { button ->
            button.isVisible = ended
            if (ended) {
                button.componentOrientation = rail.componentOrientation
                rail.add(button)
            } else rail.remove(button)
        }
        (rail.layout as GridLayout).columns = if (ended) 3 else 4
        rail.revalidate()
        rail.repaint()
    }
}
