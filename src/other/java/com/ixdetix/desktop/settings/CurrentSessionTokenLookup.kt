package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

/**
 * Reads the current session token from [AppModel].
 */
internal suspend fun currentSessionTokenLookup(appModel: AppModel): String? = appModel.currentSessionToken()
