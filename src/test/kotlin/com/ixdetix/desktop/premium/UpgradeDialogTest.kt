/*
 * Tests the upgrade dialog and the paid-checkout claim against a local TestServer with scripted
 * answers per path. The first test shows prices loaded over HTTP. It then checks that
 * claimPaidCheckout grants nothing on a 402 and hands a session to ClaimedSession.adopt on a 200.
 * The second test rebuilds a dialog that skips the plan picker for two plans and compares the two
 * checkout request bodies. The last test checks the vertical order of PinnedOfferLayout's content
 * and its pinned button.
 */
package com.ixdetix.desktop.premium

import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.account.TestServer
import com.ixdetix.desktop.account.appModelFor
import com.ixdetix.desktop.account.isShown
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.HttpAccountTransport
import com.ixdetix.license.PlanKind
import com.ixdetix.license.WebStore
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class UpgradeDialogTest {
    /**
     * One usd currency entry carries the monthly, annual, first-year annual and lifetime prices
     * that the dialog is expected to display.
     */
    private val prices = """{"default":"usd","currencies":[{"code":"usd","zeroDecimal":false,
        "monthly":"4.99","annual":"39.99","annualNow":"31.99","lifetime":"89.00"}]}"""
    /**
     * A checkout-style URL. Its session part must appear in the claim request body checked at the
     * end of the first test.
     */
    private val checkout = "https://checkout.stripe.com/c/pay/cs_test_a1B2"

    @Test
    fun dialogListsPricesAndOnlyACompletedCheckoutGrantsPremium() = TestServer(mutableMapOf(
        "/api/billing/prices" to (200 to prices),
        "/api/billing/claim" to (402 to """{"error":"This checkout has not been paid."}"""),
    )).use { server ->
        val app = appModelFor(server)
        // The dialog and the claim both use this store pointed at the test server's base URL.
        val store = WebStore(HttpAccountTransport(), server.url)
        runComposeUiTest {
            setContent {
                UpgradeDialog(
                    onClose = {}, onSignIn = {}, onBuy = {},
                    accountEmail = null, isSignedIn = false, shownPhotoBytes = null,
                    reasonCaption = "My kids", goalLabel = "12 years",
                    offerHistory = app.offerHistory, store = store,
                )
            }
            // Prices arrive asynchronously, so the test waits for the lifetime price before
            // checking the monthly one.
            waitUntil(timeoutMillis = 5_000) { isShown("89.00") }
            assertTrue(isShown("4.99"))
        }
        // Unpaid: the claim is refused and nothing is granted.
        val client = AccountClient(HttpAccountTransport(), server.url)
        // Passed through to claimPaidCheckout. The test reads no result from it.
        val attach = mutableStateOf<AttachOffer?>(null)
        // With the claim path scripted to 402, the call returns false.
        assertFalse(runBlocking { claimPaidCheckout(store, checkout, "secret", false, attach, client) })
        assertFalse(app.isPremium)
        // Test-only paid billing: the claim answers with a session that has access, which is
        // handed to the app to adopt (adopting it would store the tier in the dev-only file).
        server.answers["/api/billing/claim"] = 200 to
            """{"sessionToken":"s","refreshToken":"r","expiresAt":"2099-01-01T00:00:00Z","hasAccess":true,"email":"a@example.com"}"""
        var adopted: AccountSignInOutcome.SignedIn? = null
        // The hook is replaced with one that only records the outcome. It is not restored
        // afterwards.
        ClaimedSession.adopt = { adopted = it }
        assertTrue(runBlocking { claimPaidCheckout(store, checkout, "secret", false, attach, client) })
        assertTrue(adopted?.hasAccess == true)
        // The last claim request sent the checkout's session id in its body.
        assertTrue("cs_test_a1B2" in server.requests("/api/billing/claim").last().body)
    }

    @Test
    fun onlyTheAnnualPlanAtTheFirstYearPriceAsksForTheFirstYearOffer() = TestServer(mutableMapOf(
        "/api/billing/prices" to (200 to prices),
        // Not a checkout page, so the dialog stops after the request.
        "/api/billing/checkout" to (200 to """{"checkoutUrl":"https://elsewhere.example/pay"}"""),
    )).use { server ->
        val store = WebStore(HttpAccountTransport(), server.url)
        // Held in state outside the composition so the test can switch plans from outside
        // setContent.
        val plan = mutableStateOf(PlanKind.ANNUAL_NOW)
        runComposeUiTest {
            // As the first offer opens it: straight to checkout on the picked plan.
            setContent {
                // A new plan value rebuilds the dialog under a new key, and with the picker
                // skipped each build sends its own checkout request. That gives one request per
                // plan.
                key(plan.value) {
                    UpgradeDialog(
                        onClose = {}, onSignIn = {}, onBuy = {},
                        accountEmail = null, isSignedIn = false, shownPhotoBytes = null,
                        reasonCaption = "", goalLabel = "", forcedPlan = plan.value, skipPlanPicker = true, store = store,
                    )
                }
            }
            // The scripted checkout URL is not a checkout page, so the dialog stops after the
            // request and the test counts requests.
            waitUntil(timeoutMillis = 5_000) { server.requests("/api/billing/checkout").size == 1 }
            plan.value = PlanKind.MONTHLY
            waitUntil(timeoutMillis = 5_000) { server.requests("/api/billing/checkout").size == 2 }
        }
        // The destructuring expects exactly two requests, annual first and monthly second.
        val (annual, monthly) = server.requests("/api/billing/checkout").map { it.body }
        // Only the ANNUAL_NOW plan adds firstYearOffer=true to its body.
        assertTrue(""""firstYearOffer":true""" in annual)
        assertFalse("firstYearOffer" in monthly)
    }

    @Test
    fun theOfferContentStacksAboveThePinnedBuyButton() = runComposeUiTest {
        setContent { PinnedOfferLayout(pinned = { Text("Buy") }) { Text("Header"); Text("Letter") } }
        val header = onNodeWithText("Header").getBoundsInRoot()
        val letter = onNodeWithText("Letter").getBoundsInRoot()
        // Comparing top with bottom means the header, the letter and the pinned button do not
        // overlap and stack downward in that order.
        assertTrue(letter.top >= header.bottom)
        assertTrue(onNodeWithText("Buy").getBoundsInRoot().top >= letter.bottom)
    }
}
