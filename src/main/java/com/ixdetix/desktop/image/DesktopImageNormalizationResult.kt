/*
 * Holds normalizedJPEG's outcome: encoded JPEG bytes or a user-facing failure message.
 */
package com.ixdetix.desktop.image

sealed class DesktopImageNormalizationResult {
    data class Success(val jpegBytes: ByteArray) : DesktopImageNormalizationResult()

    data class Failure(val reason: String) : DesktopImageNormalizationResult()
}
