package com.ixdetix.license

/** Transport abstrait vers le serveur de comptes ; suspend pour ne jamais bloquer le thread principal. */
interface AccountTransport {
    /**
     * Bearer may be null here; get below always requires one.
     */
    suspend fun post(path: String, body: Map<String, String>, bearer: String? = null): AccountResponse
    /**
     * No anonymous reads: every GET needs a token.
     */
    suspend fun get(path: String, bearer: String): AccountResponse

    /** POST d'un corps JSON ; non pris en charge par défaut. */
    suspend fun postJson(
        path: String,
        json: String,
        bearer: String? = null
    ): AccountResponse = throw UnsupportedOperationException("postJson")
}
