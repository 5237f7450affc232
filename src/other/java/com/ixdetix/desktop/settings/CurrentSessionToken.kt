/*
 * Suspending private wrapper that returns the app model's current session token, which may be
 * null.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

private suspend fun currentSessionToken(appModel: AppModel): String? =
    appModel.currentSessionToken()
