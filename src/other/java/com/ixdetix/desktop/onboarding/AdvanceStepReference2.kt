/*
 * Wraps a forward step as a no-argument function, so a handler can hold it and run it later.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.SetupStep

private class AdvanceStepReference2(
    private val replay: Replay,
    private val onTermsAccepted: () -> Unit,
    private val stepDelegate: MutableState<SetupStep>,
) : () -> Unit {
    /**
     * Takes no arguments; it relies only on the replay, callback and step holder captured at
     * construction.
     */
    override fun invoke() {
        DesktopOnboardingFlow.advance(
            replay,
            onTermsAccepted,
            stepDelegate,
        )
    }
}
