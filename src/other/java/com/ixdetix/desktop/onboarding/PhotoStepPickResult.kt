package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.image.DesktopImageNormalizationResult

// Ends the loading state, then stores the normalized photo or shows why normalization failed.
internal fun applyPickResult(
    result: DesktopImageNormalizationResult?,
    draft: OnboardingDraft,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
) {
    // Cleared before branching, so every outcome, null included, ends loading.
    isLoading.value = false
    if (result is DesktopImageNormalizationResult.Success) {
        draft.photoBytes = result.jpegBytes
        return
    }
    // Null matches neither branch, leaving the photo and error text unchanged.
    if (result is DesktopImageNormalizationResult.Failure) {
        errorText.value = result.reason
    }
}
