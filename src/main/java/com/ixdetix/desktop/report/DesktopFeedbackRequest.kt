/*
 * Holds one pending feedback request as Compose state, so anything reading isPending recomposes
 * when request() sets it or clear() resets it.
 */
package com.ixdetix.desktop.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DesktopFeedbackRequest {
    var isPending by mutableStateOf(false)
        private set

    var stage by mutableStateOf<String?>(null)
        private set

    var before by mutableStateOf<String?>(null)
        private set

    var fromPush by mutableStateOf(false)
        private set

    fun request(stage: String? = null, before: String? = null, fromPush: Boolean = false) {
        this.stage = stage
        this.before = before
        this.fromPush = fromPush
        isPending = true
    }

    /**
     * Only the flag is reset; stage, before and fromPush keep their last values until the next
     * request.
     */
    fun clear() {
        isPending = false
    }
}
