/*
 * Holds the replay value, terms callback and step holder, and turns them into a callable advance
 * action.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.MutableState
import com.ixdetix.domain.SetupStep

private class AdvanceStepReference3(
    private val replay: Replay,
    private val onTermsAccepted: () -> Unit,
    private val stepDelegate: MutableState<SetupStep>,
) : () -> Unit {
    /**
     * Delegates all of the work to the shared advance routine, so behaviour stays the same across
     * these wrappers.
     */
    override fun invoke() {
        DesktopOnboardingFlow.advance(
            replay,
            onTermsAccepted,
            stepDelegate,
        )
    }
}
