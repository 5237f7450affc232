/*
 * The controller can send through InstallLinkClient or through any lambda.
 */
package com.ixdetix.license

/** What the controller talks to. Blocking. */
fun interface InstallLinkSender {
    fun send(email: String, source: String, platform: String, language: String): InstallLinkResult
}
