/*
 * Expects ServerUrl.resolve to keep an override only when it is plain http to a loopback host with
 * no path, after trimming spaces and a trailing slash and lowercasing the host. Anything else,
 * including null, resolves to PRODUCTION.
 */
package com.ixdetix.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

class ServerUrlTest {
    @Test
    fun overrideReachesOnlyLoopbackOverPlainHttp() {
        assertEquals("http://127.0.0.1:8787", ServerUrl.resolve(" http://127.0.0.1:8787/ "))
        assertEquals("http://localhost", ServerUrl.resolve("http://LocalHost"))
        assertEquals(ServerUrl.PRODUCTION, ServerUrl.resolve("https://127.0.0.1:8787"))
        assertEquals(ServerUrl.PRODUCTION, ServerUrl.resolve("http://10.0.0.5:8787"))
        assertEquals(ServerUrl.PRODUCTION, ServerUrl.resolve("http://127.0.0.1:8787/api"))
        assertEquals(ServerUrl.PRODUCTION, ServerUrl.resolve(null))
    }
}
