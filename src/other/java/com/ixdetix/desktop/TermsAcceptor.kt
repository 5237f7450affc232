/*
 * Wraps recording terms acceptance as a coroutine-scope extension.
 */
package com.ixdetix.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Records the user's acceptance of the terms, ignoring failures.
 */
private class TermsAcceptor(private val appModel: AppModel) {
    suspend fun CoroutineScope.accept() {
        // runCatching also catches cancellation, so the discarded Result hides every exception.
        runCatching { appModel.termsAcceptance.accept() }
    }
}
