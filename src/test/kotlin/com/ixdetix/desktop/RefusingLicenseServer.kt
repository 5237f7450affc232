package com.ixdetix.desktop

import com.ixdetix.license.LicenseSessionRequest
import com.ixdetix.license.LicenseSessionResult
import com.ixdetix.license.LicenseSessionTransport
import java.io.IOException

/** A licence server that refuses every request, for AppModels on a test's temp data dir. */
internal object RefusingLicenseServer : LicenseSessionTransport {
    override suspend fun send(request: LicenseSessionRequest): LicenseSessionResult = throw IOException("refused")
    override suspend fun signOut(refreshToken: String) = throw IOException("refused")
}
