/*
 * Builds a purchase-terms record from the caller's plan and premium flag plus the install id and
 * platform detail taken from Stats, tracks a terms_accepted event, then posts the record body on a
 * background IO coroutine. Because record takes all of its inputs as parameters, its choice of
 * kind and store depends only on its arguments; only the version id is random.
 */
package com.ixdetix.desktop

import com.ixdetix.domain.PlatformDetail
import com.ixdetix.domain.PurchaseStore
import com.ixdetix.domain.PurchaseTermsKind
import com.ixdetix.domain.PurchaseTermsRecord
import com.ixdetix.format.TermsAcceptedEvent
import com.ixdetix.license.AccountTransport
import com.ixdetix.license.HttpAccountTransport

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reports terms-of-purchase acceptance on desktop so each install writes a record with its own
 * [PlatformDetail]: WINDOWS_STORE installs use MICROSOFT_STORE as the store, everything else Stripe.
 */
object PurchaseTermsReporter {
    /**
     * Lazy, so the HTTP transport is only built on the first send.
     */
    private val transport: AccountTransport by lazy { HttpAccountTransport() }

    /** Fire-and-forget. [isPremium] marks the purchase as an upgrade. */
    fun send(plan: String?, isPremium: Boolean = false) {
        // Example: isPremium true with WINDOWS_STORE gives UPGRADE and MICROSOFT_STORE, while any
        // other detail gives STRIPE.
        val record = record(
            plan = plan,
            isPremium = isPremium,
            installId = Stats.installId(),
            detail = Stats.platformDetail(),
        )
        // Tracked before the post is launched, so the event is recorded even if the post later
        // fails.
        Stats.track("terms_accepted", TermsAcceptedEvent.props("purchase"))
        // A new scope per call, not cancelled by anything here; send returns before the post
        // finishes.
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching drops any failure, so a failed post is neither retried nor reported.
            runCatching { transport.post(ServerUrl.or("https://app.example") + "/api/terms/purchase", record.body(), null) }
        }
    }

    /** Builds the record with a fresh random id. */
    internal fun record(
        plan: String?,
        isPremium: Boolean,
        installId: String,
        detail: PlatformDetail,
    ): PurchaseTermsRecord = PurchaseTermsRecord(
        installId = installId,
        platformDetail = detail,
        kind = if (isPremium) PurchaseTermsKind.UPGRADE else PurchaseTermsKind.PURCHASE,
        store = if (detail == PlatformDetail.WINDOWS_STORE) PurchaseStore.MICROSOFT_STORE
        else PurchaseStore.STRIPE,
        eventId = UUID.randomUUID().toString(),
        plan = plan,
    )

}
