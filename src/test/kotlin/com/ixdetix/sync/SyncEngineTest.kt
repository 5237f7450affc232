package com.ixdetix.sync

import com.ixdetix.domain.DayKey
import com.ixdetix.domain.Sex
import com.ixdetix.domain.SmokerProfile
import com.ixdetix.domain.SmokingLedger
import com.ixdetix.domain.SyncObject
import com.ixdetix.domain.SyncSecret
import com.ixdetix.persistence.PersistedState
import java.time.Instant
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class SyncEngineTest {
    /** The account's object store, as the server keeps it: key → bytes and server time at upload. */
    private class MemoryTransport : SyncTransport {
        val objects = linkedMapOf<String, Pair<ByteArray, Instant>>()
        var refusal: Int? = null
        private var clock = Instant.parse("2030-01-01T00:00:00Z")

        override suspend fun listObjects(sessionToken: String): List<SyncObject> {
            refusal?.let { throw SyncAuthorizationError(it, "refused") }
            return objects.map { (key, value) -> SyncObject(key, value.second) }
        }
        override suspend fun requestUploadUrls(sessionToken: String, deviceId: String, snapshotBytes: Int, photoHash: String?, photoBytes: Int?) =
            SyncUploadTargets("devices/$deviceId.bin", photoHash?.let { "photos/$it.bin" })
        override suspend fun requestDownloadUrls(sessionToken: String, keys: List<String>) =
            keys.filter { it in objects }.associateWith { it }
        override suspend fun upload(url: String, bytes: ByteArray) {
            clock = clock.plusSeconds(1)
            objects[url] = bytes to clock
        }
        override suspend fun download(url: String) = objects.getValue(url).first
    }

    private class Device(val transport: SyncTransport, var local: LocalAppState, var secret: ByteArray? = null) {
        val prefs = mutableMapOf<String, String?>()
        val bookkeeping = SyncBookkeeping(object : SyncPreferences {
            override fun getString(key: String) = prefs[key]
            override fun putString(key: String, value: String?) { prefs[key] = value }
        })
        val store = AppStateSyncStore(bookkeeping, { local }, { state, graduated, photo ->
            local = LocalAppState(state, graduated, when (photo) {
                PhotoUpdate.Unchanged -> local.photoBytes
                PhotoUpdate.Cleared -> null
                is PhotoUpdate.Replaced -> photo.bytes
            })
        })
        val secrets = object : SyncSecretStore {
            override fun secret() = secret
            override fun save(secret: ByteArray): Boolean { this@Device.secret = secret; return true }
        }
        var credentials: SyncCredentialsResult = SyncCredentialsResult.Available(SyncCredentials("token"))
        val engine = SyncEngine(transport, store, secrets, { credentials })
        fun sync() = runBlocking { engine.sync() }
    }

    private fun day(value: String) = DayKey(value)!!

    private fun ledger(day: String, cigarettes: Double) =
        SmokingLedger().also { it.log(cigarettes, day(day), Instant.parse("2029-12-31T00:00:00Z")) }

    @Test
    fun twoDevicesMergeThroughTheAccount() {
        val server = MemoryTransport()
        val photo = byteArrayOf(1, 2, 3)
        val a = Device(server, LocalAppState(
            PersistedState(profile = SmokerProfile(30, Sex.MALE, 5.0, 10.0), ledger = ledger("2029-12-01", 0.0)), false, photo,
        ))
        a.store.noteLocalPhotoChange(Instant.parse("2029-12-31T10:00:00Z"))
        assertIs<SyncOutcome.Completed>(a.sync())
        assertEquals(2, server.objects.size)
        // The server holds only sealed bytes.
        assertTrue(server.objects.values.none { (bytes, _) -> bytes.decodeToString().contains("2029-12-01") })

        val b = Device(server, LocalAppState(PersistedState(ledger = ledger("2029-12-02", 3.0)), true, null))
        b.store.noteLocalMutation(Instant.parse("2029-12-31T11:00:00Z"))
        assertEquals(SyncOutcome.NeedsRecoveryCode, b.sync())
        b.secret = SyncSecret.secretFromRecoveryCode(SyncSecret.recoveryCode(a.secret!!)!!)
        val joined = b.sync()
        assertIs<SyncOutcome.Completed>(joined)
        assertEquals(1, joined.downloaded)
        assertTrue(joined.changedLocally && joined.uploaded)
        assertEquals(setOf(day("2029-12-01"), day("2029-12-02")), b.local.state.ledger.entries.keys)
        assertEquals(30, b.local.state.profile!!.currentAge)
        assertContentEquals(photo, b.local.photoBytes)

        // A picks up B's day and graduation; a further pass changes nothing.
        assertIs<SyncOutcome.Completed>(a.sync())
        assertEquals(b.local.state.ledger, a.local.state.ledger)
        assertTrue(a.local.hasGraduated)
        val quiet = a.sync() as SyncOutcome.Completed
        assertEquals(0, quiet.downloaded)
        assertEquals(false, quiet.changedLocally)
    }

    @Test
    fun refusalsAndAWrongCode() {
        val server = MemoryTransport()
        val a = Device(server, LocalAppState(PersistedState(ledger = ledger("2029-12-01", 0.0)), false, null))
        a.store.noteLocalMutation()
        a.sync()
        val stranger = Device(server, LocalAppState(PersistedState(), false, null), SyncSecret.generate())
        assertEquals(SyncOutcome.WrongRecoveryCode, stranger.sync())
        stranger.credentials = SyncCredentialsResult.NoLicense
        assertEquals(SyncOutcome.NoLicense, stranger.sync())
        server.refusal = 403
        assertEquals(SyncOutcome.NotSubscribed, a.sync())
        server.refusal = 401
        assertEquals(SyncOutcome.SignInAgain, a.sync())
    }
}
