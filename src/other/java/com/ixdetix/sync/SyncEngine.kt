package com.ixdetix.sync

import com.ixdetix.domain.SyncCrypto

// Opens a sealed container with the first of the given secrets that works, trying each in
// turn; if none does, the last failure is rethrown.
private fun openWithAny(container: ByteArray, secrets: List<ByteArray>): ByteArray {
    var last: Exception? = null
    for (secret in secrets) {
        try {
            return SyncCrypto.open(container, secret)
        } catch (e: Exception) {
            last = e
        }
    }
    // An empty secrets list leaves no failure to rethrow, so IllegalStateException is thrown
    // instead.
    throw last ?: IllegalStateException("No sync secret to open this with.")
}
