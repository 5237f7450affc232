/*
 * Bridges stored app state and the sync engine: snapshot reads the current state through readLocal
 * and adds timestamps from bookkeeping, and apply writes a merged snapshot back through
 * writeLocal. The bookkeeping object is the shared state. apply and the two note methods advance
 * lastLocalMutationAt and photoUpdatedAt, and the next snapshot reports those values.
 */
package com.ixdetix.sync

import com.ixdetix.domain.SyncCrypto
import com.ixdetix.domain.SyncSnapshot
import com.ixdetix.persistence.PersistedState
import java.time.Instant

/**
 * Adapts the app's persistence into the engine's [SyncLocalStore]. The read/write-back closures read the current
 * state + photo and persist a merged state + photo update, so the engine runs with no knowledge of how the data is stored.
 */
class AppStateSyncStore(
    private val bookkeeping: SyncBookkeeping,
    private val readLocal: () -> LocalAppState,
    private val writeLocal: (PersistedState, Boolean, PhotoUpdate) -> Unit,
    private val clock: () -> Instant = { Instant.now() },
) : SyncLocalStore {

    override fun ownDeviceId(): String = bookkeeping.deviceId()

    override fun snapshot(): SyncSnapshot {
        val local = readLocal()
        return SyncSnapshot(
            deviceId = bookkeeping.deviceId(),
            updatedAt = bookkeeping.lastLocalMutationAt,
            profile = local.state.profile,
            ledger = local.state.ledger,
            settings = local.state.settings,
            trackingStartDay = local.state.trackingStartDay,
            quitPlan = local.state.quitPlan,
            hasGraduated = local.hasGraduated,
            photoHash = local.photoBytes?.let { SyncCrypto.photoHash(it) },
            photoUpdatedAt = bookkeeping.photoUpdatedAt,
            reasonCaption = local.state.reasonCaption,
            profileName = local.state.profileName,
            profileNameUpdatedAt = local.state.profileNameUpdatedAt,
        )
    }

    // Reads the whole local state just to return its photo bytes.
    override fun photoBytes(): ByteArray? = readLocal().photoBytes

    override fun apply(merged: SyncSnapshot, photo: PhotoUpdate) {
        // deviceId, the mutation time, photoHash and photoUpdatedAt are not part of
        // PersistedState. They live only in bookkeeping, so they are updated below.
        writeLocal(
            PersistedState(
                profile = merged.profile,
                ledger = merged.ledger,
                settings = merged.settings,
                trackingStartDay = merged.trackingStartDay,
                quitPlan = merged.quitPlan,
                reasonCaption = merged.reasonCaption,
                profileName = merged.profileName,
                profileNameUpdatedAt = merged.profileNameUpdatedAt,
            ),
            merged.hasGraduated,
            photo,
        )
        // The merged state now counts as this device's latest local mutation.
        bookkeeping.lastLocalMutationAt = clock()
        // The photo timestamp is copied only when the merge actually replaces or clears the photo.
        // Otherwise the local timestamp stays as it was.
        if (photo != PhotoUpdate.Unchanged) bookkeeping.photoUpdatedAt = merged.photoUpdatedAt
    }

    override fun lastSeen(): Map<String, Instant> = bookkeeping.lastSeen()

    override fun rememberLastSeen(lastSeen: Map<String, Instant>) = bookkeeping.rememberLastSeen(lastSeen)

    /** Records a local edit at [at] as this device's latest mutation. */
    fun noteLocalMutation(at: Instant = clock()) {
        bookkeeping.lastLocalMutationAt = at
    }

    /** Records a local photo change at [at], which also counts as a local mutation. */
    fun noteLocalPhotoChange(at: Instant = clock()) {
        // Both fields get the same instant, so a later snapshot shows the photo change and the
        // mutation at the same time.
        bookkeeping.photoUpdatedAt = at
        bookkeeping.lastLocalMutationAt = at
    }
}
