package com.ixdetix.desktop

/**
 * Session token used by the terms acceptance flow, read from the license manager.
 */
internal suspend fun AppModel.termsSessionToken(): String? =
    licenses.currentSessionToken()
