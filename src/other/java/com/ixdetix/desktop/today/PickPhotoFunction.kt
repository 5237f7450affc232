/*
 * Wraps pickPhoto as a no-argument function object, so each invoke passes the same captured scope,
 * error state, loading state and app model.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState

import com.ixdetix.desktop.AppModel

import kotlinx.coroutines.CoroutineScope

private class PickPhotoFunction(
    private val scope: CoroutineScope,
    private val photoError: MutableState<String?>,
    private val isPhotoLoading: MutableState<Boolean>,
    private val appModel: AppModel,
) : () -> Unit {
    override fun invoke() {
        pickPhoto(scope, photoError, isPhotoLoading, appModel)
    }
}
