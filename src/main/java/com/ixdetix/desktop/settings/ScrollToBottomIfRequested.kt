package com.ixdetix.desktop.settings

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.delay

/**
 * When THE_LONG_VIEW_SETTINGS_BOTTOM is "1", waits 800 ms and then scrolls
 * the settings to the bottom of the scroll region.
 */
internal suspend fun scrollToBottomIfRequested(scrollState: ScrollState) {
    if (System.getenv("THE_LONG_VIEW_SETTINGS_BOTTOM") == "1") {
        delay(800)
        // maxValue is read after the wait, so it reflects the content height at that moment.
        scrollState.scrollTo(scrollState.maxValue)
    }
}
