/*
 * Packages a pickPhoto call as a no-argument () -> Unit object, binding its coroutine scope, error
 * and loading states, and draft when constructed.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PhotoStepPickPhotoAction(
    private val scope: CoroutineScope,
    private val errorText: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val draft: OnboardingDraft,
) : () -> Unit {
    /**
     * Every call forwards the same stored references, so repeated calls share one error, loading
     * and draft state.
     */
    override fun invoke() {
        pickPhoto(
            scope = scope,
            errorText = errorText,
            isLoading = isLoading,
            draft = draft,
        )
    }
}
