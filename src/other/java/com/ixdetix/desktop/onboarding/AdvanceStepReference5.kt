/*
 * Captures what is needed to move the setup flow forward and exposes it as a no-argument callback.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.SetupStep

private class AdvanceStepReference5(
    private val replay: Replay,
    private val onTermsAccepted: () -> Unit,
    private val stepDelegate: MutableState<SetupStep>,
) : () -> Unit {
    /**
     * Nothing is computed here; the captured values go straight to the shared advance call.
     */
    override fun invoke() {
        DesktopOnboardingFlow.advance(
            replay,
            onTermsAccepted,
            stepDelegate,
        )
    }
}
