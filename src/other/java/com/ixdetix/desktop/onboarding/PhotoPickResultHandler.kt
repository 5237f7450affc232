/*
 * Suspending effect that applies a finished image normalization result to the onboarding state. It
 * clears the loading flag first, then stores the JPEG bytes in the draft on success or exposes the
 * failure reason as error text.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.image.DesktopImageNormalizationResult
import kotlinx.coroutines.CoroutineScope

private class PhotoPickResultHandler(
    private val result: DesktopImageNormalizationResult?,
    private val draft: OnboardingDraft,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val errorTextDelegate: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared before branching, so loading ends for success, failure and null alike.
        isLoadingDelegate.value = false
        when (result) {
            is DesktopImageNormalizationResult.Success ->
                draft.photoBytes = result.jpegBytes
            is DesktopImageNormalizationResult.Failure ->
                errorTextDelegate.value = result.reason
            // A null result changes only the loading flag.
            null -> Unit
        }
    }
}
