/*
 * Builds a key handler that closes the tour on Escape. Any other key returns false, so that key is
 * left unconsumed for other handlers.
 */
package com.ixdetix.desktop.today

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

private fun tourEscapeHandler(tour: TourModel): (KeyEvent) -> Boolean = { ev ->
    if (ev.key == Key.Escape) {
        tour.close()
        true
    } else {
        false
    }
}
