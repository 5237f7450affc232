/*
 * Checks that managing the subscription of an unpaid account ends with an explanatory status
 * instead of a billing page. A local test server answers the billing portal path with 404 and an
 * error body. runManageSubscription gets the app model, an account client aimed at that server and
 * two state holders, and writes its result back into those holders.
 */
package com.ixdetix.desktop.settings

import androidx.compose.runtime.mutableStateOf
import com.ixdetix.desktop.account.TestServer
import com.ixdetix.desktop.account.appModelFor
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.HttpAccountTransport
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ManageSubscriptionTest {
    @Test
    fun anUnpaidAccountHasNoBillingAccountToManage() = TestServer(mutableMapOf(
        "/api/billing/portal" to (404 to """{"error":"There is no billing account for this sign-in."}"""),
    )).use { server ->
        val app = appModelFor(server)
        // The false argument marks the session as unpaid, and sess-4 is the token the portal
        // request must carry.
        app.adoptAccountSession(AccountSignInOutcome.SignedIn("sess-4", "ref-4", "2099-01-01T00:00:00Z", false, null, "lee@example.com"))
        val status = mutableStateOf<String?>(null)
        // Starts as true, so the assertion below proves that the call clears the flag when it
        // ends.
        val busy = mutableStateOf(true)
        runBlocking { runManageSubscription(app, AccountClient(HttpAccountTransport(), server.url), status, busy) }
        assertTrue(status.value!!.startsWith("You manage this subscription where you bought it"))
        assertFalse(busy.value)
        // Exactly one portal request is expected, and its bearer must be the adopted session
        // token.
        assertEquals("sess-4", server.requests("/api/billing/portal").single().bearer)
    }
}
