package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.image.DesktopImageNormalizationResult

// Ends the loading state, then stores the normalized photo or reports why it failed.
private fun handlePhotoResult(
    result: DesktopImageNormalizationResult?,
    appModel: AppModel,
    isPhotoLoading: MutableState<Boolean>,
    photoError: MutableState<String?>,
) {
    // Cleared before the branch so loading always ends, even for a null result.
    isPhotoLoading.value = false
    when (result) {
        is DesktopImageNormalizationResult.Success -> appModel.updatePhoto(result.jpegBytes)
        is DesktopImageNormalizationResult.Failure -> photoError.value = result.reason
        // A null result leaves both photo and error unchanged.
        null -> {}
    }
}
