package com.ixdetix.sync

import com.ixdetix.domain.SyncCrypto
import com.ixdetix.domain.SyncMerge
import com.ixdetix.domain.SyncPlanner
import com.ixdetix.domain.SyncSecret
import com.ixdetix.domain.SyncWire
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CancellationException

/**
 * One sync pass: list what the account holds, fetch and open the other devices' snapshots, merge
 * them into this device's state, then seal and upload this device's snapshot (and its photo) when
 * the listing lacks it or holds an older one. The server only ever sees sealed containers.
 */
class SyncEngine(
    private val transport: SyncTransport,
    private val store: SyncLocalStore,
    private val secrets: SyncSecretStore,
    private val credentials: suspend () -> SyncCredentialsResult,
    private val clock: () -> Instant = { Instant.now() },
) {
    suspend fun sync(): SyncOutcome {
        val token = when (val result = credentials()) {
            is SyncCredentialsResult.Available -> result.credentials.sessionToken
            SyncCredentialsResult.NoLicense -> return SyncOutcome.NoLicense
            SyncCredentialsResult.Unavailable -> return SyncOutcome.Offline
        }
        return try {
            pass(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SyncAuthorizationError) {
            if (e.status == 403) SyncOutcome.NotSubscribed else SyncOutcome.SignInAgain
        } catch (e: SyncCrypto.Failure.CannotDecrypt) {
            SyncOutcome.WrongRecoveryCode
        } catch (e: IOException) {
            SyncOutcome.Offline
        } catch (e: Exception) {
            SyncOutcome.Failed(e.message ?: e.toString())
        }
    }

    private suspend fun pass(token: String): SyncOutcome {
        val ownId = store.ownDeviceId()
        val own = store.snapshot()
        val listing = transport.listObjects(token)
        val lastSeen = store.lastSeen()
        val plan = SyncPlanner.plan(listing, ownId, lastSeen, own.updatedAt)

        // The first device of a group makes the secret; a later one must be given it (the recovery code).
        val secret = secrets.secret() ?: run {
            val othersSync = listing.any { SyncPlanner.deviceIdFromKey(it.key).let { id -> id != null && id != ownId } }
            if (othersSync) return SyncOutcome.NeedsRecoveryCode
            SyncSecret.generate().also { if (!secrets.save(it)) return SyncOutcome.Failed("The sync secret could not be stored.") }
        }

        var merged = own
        val seen = lastSeen.toMutableMap()
        var downloaded = 0
        if (plan.snapshotsToDownload.isNotEmpty()) {
            val urls = transport.requestDownloadUrls(token, plan.snapshotsToDownload)
            for (key in plan.snapshotsToDownload) {
                val url = urls[key] ?: continue
                val remote = SyncWire.decode(openWithAny(transport.download(url), secrets.secretsForOpening()))
                merged = SyncMerge.merge(merged, remote)
                listing.lastOrNull { it.key == key }?.let { seen[key] = it.lastModified }
                downloaded++
            }
        }

        // The photo travels on its own, addressed by the hash of its plain bytes.
        var photo: PhotoUpdate = PhotoUpdate.Unchanged
        if (merged.photoHash != own.photoHash) {
            val key = SyncPlanner.photoKey(merged.photoHash)
            if (key == null) {
                photo = PhotoUpdate.Cleared
            } else {
                val url = transport.requestDownloadUrls(token, listOf(key))[key]
                val bytes = url?.let { openWithAny(transport.download(it), secrets.secretsForOpening()) }
                if (bytes != null && SyncCrypto.photoHash(bytes) == merged.photoHash) {
                    photo = PhotoUpdate.Replaced(bytes)
                } else {
                    // Not fetchable yet: keep this device's photo until a later pass.
                    merged = merged.copy(photoHash = own.photoHash, photoUpdatedAt = own.photoUpdatedAt)
                }
            }
        }

        val changedLocally = !SyncMerge.hasSameContent(merged, own)
        if (changedLocally) store.apply(merged, photo)
        store.rememberLastSeen(seen)

        val uploaded = plan.shouldUploadSnapshot || changedLocally
        if (uploaded) {
            val current = store.snapshot()
            val sealed = SyncCrypto.seal(SyncWire.encode(current), secret)
            // A photo already stored under its hash is not sent again.
            val photoKey = SyncPlanner.photoKey(current.photoHash)
            val sealedPhoto = store.photoBytes()
                ?.takeIf { photoKey != null && listing.none { it.key == photoKey } }
                ?.let { SyncCrypto.seal(it, secret) }
            val targets = transport.requestUploadUrls(
                token, ownId, sealed.size, current.photoHash.takeIf { sealedPhoto != null }, sealedPhoto?.size,
            ) ?: throw IOException("No upload targets.")
            if (sealedPhoto != null) targets.photoUrl?.let { transport.upload(it, sealedPhoto) }
            transport.upload(targets.snapshotUrl, sealed)
        }
        return SyncOutcome.Completed(downloaded, uploaded, changedLocally, clock())
    }
}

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
