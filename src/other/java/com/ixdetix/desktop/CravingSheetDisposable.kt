/*
 * Cleanup for a Compose disposable effect: on dispose, it clears FeedbackPrompt's other-sheet
 * flag, but only if the craving sheet is showing.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.ixdetix.desktop.report.FeedbackPrompt

private class CravingSheetDisposable(
    private val isShowingCraving: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (isShowingCraving.value) FeedbackPrompt.setOtherSheetOpen(false)
    }
}
