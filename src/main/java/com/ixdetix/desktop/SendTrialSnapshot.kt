package com.ixdetix.desktop

import com.ixdetix.license.AccountClient
import com.ixdetix.license.HttpAccountTransport

/** Submits the trial snapshot `fields` to the account server at the current server URL. */
internal suspend fun sendTrialSnapshot(token: String, fields: Map<String, String>) {
    // The client is built per call, so ServerUrl.current is read at send time.
    AccountClient(HttpAccountTransport(), ServerUrl.current).sendTrialSnapshot(token, fields)
}
