package com.ixdetix.license

/**
 * Couture vers un navigateur.
 */
interface BrowserFlow {
    /** Ouvre `url` et attend la redirection vers `redirect`. */
    suspend fun run(url: String, redirect: String): String?
}
