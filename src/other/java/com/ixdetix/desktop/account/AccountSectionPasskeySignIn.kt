package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.PasskeyRequest
import com.ixdetix.license.signInWithPasskey

/**
 * Signs in with the passkey request and its signature from [answer], using
 * this device's fingerprint and label.
 */
internal suspend fun accountSectionPasskeySignIn(
    client: AccountClient,
    answer: Pair<PasskeyRequest, String>,
    deviceFingerprint: () -> String,
    deviceLabel: String,
): AccountSignInOutcome = signInWithPasskey(
    client,
    answer.first,
    answer.second,
    deviceFingerprint(),
    deviceLabel,
)
