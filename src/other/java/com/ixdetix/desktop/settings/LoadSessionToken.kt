/*
 * A suspending lookup of the app model's current session token, which is null when absent.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

suspend fun loadSessionToken(appModel: AppModel): String? = appModel.currentSessionToken()
