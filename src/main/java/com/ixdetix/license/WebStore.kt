/*
 * Asks the billing server, through the given transport, for list prices, a hosted checkout URL and
 * whether a checkout has been paid. Every network method runs inside runCatching, so a thrown
 * failure, such as a transport error or a body that is not JSON, comes back as null. checkoutUrl
 * also records the server's reason for a refusal in refusal. checkoutComplete and sessionIdOf both
 * find the session id with the same CHECKOUT_ID pattern, so they always agree on which URLs name a
 * session.
 */
package com.ixdetix.license

import com.ixdetix.desktop.ServerUrl

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Billing through the website store: list prices, hosted checkout and the
 * checkout's completion status, all asked of the server.
 */
class WebStore(
    private val transport: AccountTransport = HttpAccountTransport(),
    private val baseUrl: String = ServerUrl.or("https://ixdetix.com"),
) {
    // Unknown keys in the server's answers are ignored.
    private val json = Json { ignoreUnknownKeys = true }

    /** The reason the server last gave for refusing a checkout. */
    var refusal: String? = null
        /**
         * Only checkoutUrl writes this: it is cleared before each request and filled from the
         * error field of an answer whose status is not 200.
         */
        private set

    /** The list prices, or null when they were not to be had. */
    suspend fun prices(): WebPrices? = runCatching {
        val response = transport.get("$baseUrl/api/billing/prices", "")
        // The return leaves prices itself, so any status other than 200 gives null without the
        // body being read.
        if (response.status != 200) return null
        parsePrices(response.body)
    }.getOrNull()

    /**
     * A hosted-checkout URL, or null when the server would not allow it, and
     * [refusal] then says why.
     *
     * Blank optional values are left out of the request; [playToken] is sent
     * whenever it is not null. With [firstYearOffer] the request goes as JSON
     * and carries the offer flag.
     */
    suspend fun checkoutUrl(
        kind: PlanKind,
        currency: String,
        email: String?,
        from: String,
        lang: String,
        playToken: String? = null,
        firstYearOffer: Boolean = false,
        installId: String? = null,
        /** How this install was built. */
        buildChannel: String? = null,
        /** First-month offer key. */
        offer: String? = null,
        /** Paywall CTA id, carried onto the purchase. */
        cta: String? = null,
        /** Claim hash, carried onto the purchase. */
        claimHash: String? = null,
        /** A promotional discount code to redeem. */
        promoCode: String? = null,
    ): String? = runCatching {
        // Every value is a string. A null or blank email is left out, but an empty playToken is
        // still sent because only null is checked.
        val body = buildMap {
            put("billingCycle", kind.wire)
            put("currency", currency)
            put("from", from)
            put("lang", lang)
            if (!email.isNullOrBlank()) put("email", email)
            if (playToken != null) put("playToken", playToken)
            if (!installId.isNullOrBlank()) put("installId", installId)
            if (!buildChannel.isNullOrBlank()) put("buildChannel", buildChannel)
            if (!offer.isNullOrBlank()) put("offer", offer)
            if (!cta.isNullOrBlank()) put("cta", cta)
            if (!claimHash.isNullOrBlank()) put("claimHash", claimHash)
            if (!promoCode.isNullOrBlank()) put("promoCode", promoCode)
        }
        // Cleared before the request, so a success or a thrown failure never leaves a reason from
        // an earlier call behind.
        refusal = null
        val response = if (firstYearOffer) {
            val payload = buildJsonObject {
                // The JSON request carries the same fields as the form request, each as a string,
                // plus the offer flag as a boolean.
                body.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
                put("firstYearOffer", JsonPrimitive(true))
                if (!installId.isNullOrBlank()) put("installId", JsonPrimitive(installId))
            }
            transport.postJson("$baseUrl/api/billing/checkout", payload.toString(), null)
        } else {
            transport.post("$baseUrl/api/billing/checkout", body)
        }
        if (response.status != 200) {
            // Stays null when the body is not JSON or has no error field.
            refusal = runCatching {
                json.parseToJsonElement(response.body)
                    .jsonObject["error"]?.jsonPrimitive?.content
            }.getOrNull()
            return null
        }
        // Only a Stripe Checkout URL is ever handed back to the caller.
        json.parseToJsonElement(response.body).jsonObject["checkoutUrl"]
            ?.jsonPrimitive?.content
            ?.takeIf { it.startsWith("https://checkout.stripe.com/") }
    }.getOrNull()

    /**
     * The Checkout session id a payment URL names, or null when it names
     * none.
     */
    fun sessionIdOf(url: String): String? =
        CHECKOUT_ID.find(url)?.value

    /**
     * Whether the server has confirmed the payment of the checkout session
     * [url] names, or null when the question could not be asked or answered.
     */
    suspend fun checkoutComplete(url: String): Boolean? = runCatching {
        // A URL with no session id in it gives null, and no request is made.
        val id = CHECKOUT_ID.find(url)?.value ?: return null
        val response = transport.get(
            "$baseUrl/api/billing/checkout-status?id=$id", "")
        if (response.status != 200) return null
        // A string "true" or a boolean true both count as complete; a missing field gives false,
        // not null.
        json.parseToJsonElement(response.body).jsonObject["complete"]
            ?.jsonPrimitive?.content == "true"
    }.getOrNull()

    /** The returned JSON, every amount in it as a decimal string. */
    internal fun parsePrices(body: String): WebPrices? {
        val root = json.parseToJsonElement(body).jsonObject
        val wanted = root["default"]?.jsonPrimitive?.content
        // A missing currencies array is treated as empty, which leads to a null result.
        val currencies = root["currencies"]?.jsonArray
            ?.map { it.jsonObject } ?: emptyList()
        // The server's default currency, else whatever arrived first.
        val region = currencies.find { it.code == wanted }
            ?: currencies.firstOrNull()
            ?: return null

        // If any one of the four amounts is missing or does not parse, for example "9,99" instead
        // of "9.99", the whole result is null.
        return WebPrices(
            currency = region.code,
            zeroDecimal = region["zeroDecimal"]?.jsonPrimitive?.content == "true",
            monthly = region.amount("monthly") ?: return null,
            annual = region.amount("annual") ?: return null,
            annualNow = region.amount("annualNow") ?: return null,
            lifetime = region.amount("lifetime") ?: return null,
        )
    }

    private companion object {
        /**
         * Finds the first match anywhere in the URL, for example "cs_test_a1B2" in
         * ".../pay/cs_test_a1B2#x"; the match stops at the first character that is not a letter or
         * digit.
         */
        val CHECKOUT_ID = Regex("cs_(live|test)_[A-Za-z0-9]+")
    }

    // A currency's code, empty when it has none.
    private val JsonObject.code: String
        get() = this["code"]?.jsonPrimitive?.content ?: ""

    /**
     * Null when the key is absent or its text is not a plain decimal number.
     */
    private fun JsonObject.amount(key: String): BigDecimal? =
        this[key]?.jsonPrimitive?.content?.toBigDecimalOrNull()
}
