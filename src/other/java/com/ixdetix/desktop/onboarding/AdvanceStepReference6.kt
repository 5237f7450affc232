/*
 * Turns the advance call into a function object that carries its replay, terms callback and step
 * holder.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.SetupStep

private class AdvanceStepReference6(
    private val replay: Replay,
    private val onTermsAccepted: () -> Unit,
    private val stepDelegate: MutableState<SetupStep>,
) : () -> Unit {
    /**
     * The step holder is shared with its creator, so any change made through it is visible there.
     */
    override fun invoke() {
        DesktopOnboardingFlow.advance(
            replay,
            onTermsAccepted,
            stepDelegate,
        )
    }
}
