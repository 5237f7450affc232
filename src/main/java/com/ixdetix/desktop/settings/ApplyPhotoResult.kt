package com.ixdetix.desktop.settings

import androidx.compose.runtime.MutableState

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.image.DesktopImageNormalizationResult

/**
 * Updates UI state and persists visual data through [AppModel].
 */
internal fun applyPhotoResult(
    result: DesktopImageNormalizationResult?,
    appModel: AppModel,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
) {
    // Loading is cleared before branching, so success, failure and a null result all reset it.
    isLoading.value = false
    when (result) {
        is DesktopImageNormalizationResult.Success -> appModel.updatePhoto(result.jpegBytes)
        is DesktopImageNormalizationResult.Failure -> errorText.value = result.reason
        // A null result only clears the loading flag.
        null -> {}
    }
}
