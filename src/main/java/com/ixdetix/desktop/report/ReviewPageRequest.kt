/*
 * Passes a request to open the Review page from one surface to another. Only isPending is Compose
 * state, so observers recompose when it changes, while source is a plain field read alongside it.
 */
package com.ixdetix.desktop.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Pending flag for opening the Review page from another surface. [request] sets it together
 * with the requesting [source]; the consumer calls [clear] once handled.
 */
object ReviewPageRequest {
    /** Observable pending flag (Compose state). */
    var isPending: Boolean by mutableStateOf(false); private set
    /** Which surface requested the page (e.g. `"settings"`). */
    var source: String = "settings"; private set
    fun request(source: String = "settings") {
        // source is assigned before isPending, so a consumer reacting to the flag already sees the
        // new source. clear() leaves source unchanged.
        this.source = source; isPending = true
    }
    fun clear() { isPending = false }
}
