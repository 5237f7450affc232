/*
 * Wraps the plan staircase in a full-width card, advancing a highlight index in a coroutine and
 * passing it to planStaircaseContent.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.Card
import kotlin.math.max
import kotlinx.coroutines.delay

// Shows the plan staircase in a card, cycling the highlighted step through the targets
// every 1.4 seconds.
@Composable
fun PlanStaircase(targets: List<Double>, quitDate: String?) {
    // Keyed on targets, so a new list resets the highlight to 0.
    val highlight = remember(targets) { mutableStateOf(0) }
    LaunchedEffect(targets) {
        while (true) {
            delay(1400)
            // coerceAtLeast(1) stops an empty list from dividing by zero; with three targets the
            // index runs 0, 1, 2, 0.
            highlight.value = (highlight.value + 1) % targets.size.coerceAtLeast(1)
        }
    }
    // Never below 1.0: an empty list or [0.4] gives 1.0, and [3.0] gives 3.0.
    val top = max(targets.maxOrNull() ?: 1.0, 1.0)
    Card(Modifier.fillMaxWidth()) { planStaircaseContent(quitDate, targets, highlight, top, this) }
}
