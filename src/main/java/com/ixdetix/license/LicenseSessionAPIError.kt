/*
 * Failure kinds of a session exchange; only Unauthorized makes LicenseManager clear credentials.
 */
package com.ixdetix.license

sealed class LicenseSessionAPIError {
    object MalformedRequest : LicenseSessionAPIError()
    object Unauthorized : LicenseSessionAPIError()
    object ServerError : LicenseSessionAPIError()
}
