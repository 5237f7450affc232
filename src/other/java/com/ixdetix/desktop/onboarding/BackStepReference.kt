/*
 * Packages a deferred back step as a no-argument function that can be stored and called later.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.SetupStep

private class BackStepReference(
    private val draft: OnboardingDraft,
    private val stepDelegate: MutableState<SetupStep>,
) : () -> Unit {
    /**
     * Each call reuses the same captured draft and step holder.
     */
    override fun invoke() {
        DesktopOnboardingFlow.back(
            draft,
            stepDelegate,
        )
    }
}
