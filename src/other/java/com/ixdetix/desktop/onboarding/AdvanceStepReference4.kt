/*
 * Bundles a setup-step advance into a plain function value whose inputs are fixed when it is
 * created.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.SetupStep

private class AdvanceStepReference4(
    private val replay: Replay,
    private val onTermsAccepted: () -> Unit,
    private val stepDelegate: MutableState<SetupStep>,
) : () -> Unit {
    /**
     * Calling it again repeats the advance with the same captured step holder.
     */
    override fun invoke() {
        DesktopOnboardingFlow.advance(
            replay,
            onTermsAccepted,
            stepDelegate,
        )
    }
}
