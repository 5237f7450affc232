/*
 * Suspending private wrapper that asks the app model to send a trial snapshot.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

private suspend fun sendTrialSnapshot(appModel: AppModel) {
    appModel.sendTrialSnapshot()
}
