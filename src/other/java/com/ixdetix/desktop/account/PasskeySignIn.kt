/*
 * Unpacks a passkey answer and passes it, with a freshly computed device fingerprint, to the
 * client's passkey sign-in, returning that outcome unchanged.
 */
package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.PasskeyRequest
import com.ixdetix.license.signInWithPasskey

/** Signs in with a passkey answer: the request together with its credential. */
suspend fun passkeySignIn(
    client: AccountClient,
    answer: Pair<PasskeyRequest, String>,
    deviceFingerprint: () -> String,
    deviceLabel: String,
): AccountSignInOutcome {
    val (request, credentialId) = answer
    // The fingerprint provider runs once per call, and no dispatcher switch happens here, so the
    // caller picks the thread.
    return client.signInWithPasskey(request, credentialId, deviceFingerprint(), deviceLabel)
}
