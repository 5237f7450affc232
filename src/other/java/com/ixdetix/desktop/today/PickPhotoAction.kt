/*
 * Wraps pickPhoto as a no-argument function object, so the photo controls can pass a single
 * callable that holds its scope, error and loading state, and app model.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs pickPhoto with the photo controls' scope and state.
 */
internal class PickPhotoAction(
    private val scope: CoroutineScope,
    private val photoError: MutableState<String?>,
    private val isPhotoLoading: MutableState<Boolean>,
    private val appModel: AppModel,
) : () -> Unit {
    override fun invoke() = pickPhoto(scope, photoError, isPhotoLoading, appModel)
}
