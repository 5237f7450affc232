/*
 * Moves the wizard to its final step only when a linked address exists.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState

/**
 * A stored address means the account is already linked, so the wizard goes
 * straight to its last step; otherwise the step is left as it is.
 */
fun markLinkedDone(linkedEmail: String?, stepState: MutableState<Step>) {
    // An empty string still counts as linked; only null leaves the step alone.
    if (linkedEmail != null) {
        stepState.value = Step.Done
    }
}
