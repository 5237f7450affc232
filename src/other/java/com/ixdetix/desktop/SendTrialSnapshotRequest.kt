/*
 * Sends one trial snapshot through a new HTTP account client built for each call.
 */
package com.ixdetix.desktop

import com.ixdetix.license.AccountClient
import com.ixdetix.license.HttpAccountTransport

/**
 * Uploads one trial snapshot for [token] to the current server.
 */
private suspend fun sendTrialSnapshotRequest(
    token: String,
    fields: Map<String, String>,
) {
    // ServerUrl.current is read on every call, not cached.
    val client = AccountClient(HttpAccountTransport(), ServerUrl.current)
    client.sendTrialSnapshot(token, fields)
}
