package com.ixdetix.desktop

/**
 * Session token used by the usage reporter, read from the license manager.
 */
internal suspend fun AppModel.usageSessionToken(): String? =
    licenses.currentSessionToken()
