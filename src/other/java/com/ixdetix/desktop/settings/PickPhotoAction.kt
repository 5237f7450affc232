/*
 * Bundles the coroutine scope, error and loading state and app model, so that pickPhoto can be
 * passed around as a no-argument callback.
 */
package com.ixdetix.desktop.settings

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.AppModel
import kotlinx.coroutines.CoroutineScope

class PickPhotoAction(
    private val scope: CoroutineScope,
    private val errorText: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val appModel: AppModel,
) : () -> Unit {
    override fun invoke() {
        pickPhoto(scope, errorText, isLoading, appModel)
    }
}
