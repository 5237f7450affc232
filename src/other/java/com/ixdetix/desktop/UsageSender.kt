/*
 * Passes one held set of usage counts to the app's usage reporter.
 */
package com.ixdetix.desktop

import com.ixdetix.domain.UsageCounts

import kotlinx.coroutines.CoroutineScope

/**
 * Reports the given usage counts when a report is due, ignoring failures.
 */
private class UsageSender(
    private val appModel: AppModel,
    private val counts: UsageCounts,
) {
    suspend fun CoroutineScope.send() {
        // Whether a report is due is decided by the reporter, not here.
        runCatching { appModel.usageReporter.sendIfDue(counts) }
    }
}
