/*
 * Suspending effect that moves keyboard focus to the photo control when focusing on entry is
 * enabled.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class PhotoEntryFocus(
    private val focusPhotoOnEntry: Boolean,
    private val photoFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With the flag false, the effect finishes without touching focus.
        if (focusPhotoOnEntry) {
            photoFocus.requestFocus()
        }
    }
}
