/*
 * A suspending wrapper that lets callers trigger AppModel.sendTrialSnapshot directly.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.desktop.AppModel

suspend fun sendTrialSnapshotNow(appModel: AppModel) {
    appModel.sendTrialSnapshot()
}
