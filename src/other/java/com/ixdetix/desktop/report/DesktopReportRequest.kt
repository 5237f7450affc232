package com.ixdetix.desktop.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Lets a screen ask for the problem/feature dialog to be opened. */
object DesktopReportRequest {
    /**
     * Compose state, so readers recompose when a request arrives; null means nothing is pending.
     */
    var pending by mutableStateOf<ReportKind?>(null)
        private set

    fun request(kind: ReportKind) {
        pending = kind
    }

    fun clear() {
        pending = null
    }
}
