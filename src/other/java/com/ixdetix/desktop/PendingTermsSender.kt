/*
 * Wraps sending stored terms acceptance as a coroutine-scope extension.
 */
package com.ixdetix.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Sends any pending terms acceptance, ignoring failures.
 */
private class PendingTermsSender(private val appModel: AppModel) {
    suspend fun CoroutineScope.send() {
        // The Result is discarded, so exceptions never reach the caller.
        runCatching { appModel.termsAcceptance.sendPending() }
    }
}
