package com.ixdetix.desktop.settings

import androidx.compose.runtime.MutableState

import com.ixdetix.desktop.AppModel

import kotlinx.coroutines.CoroutineScope

/** Callback that starts picking a photo. */
internal fun photoPickAction(
    scope: CoroutineScope,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    appModel: AppModel,
): () -> Unit = {
    pickPhoto(
        scope = scope,
        errorText = errorText,
        isLoading = isLoading,
        appModel = appModel,
    )
}
