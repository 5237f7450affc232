/*
 * Routes the result of normalizing a picked image into Compose state: the JPEG bytes on success,
 * the reason as a notice on failure.
 */
package com.ixdetix.desktop.report

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.image.DesktopImageNormalizationResult

/** Store a picked screenshot, or show the failure reason as a notice; a null result changes nothing. */
fun feedbackPickResult(
    result: DesktopImageNormalizationResult?,
    screenshot: MutableState<ByteArray?>,
    notice: MutableState<String?>,
) {
    // Each branch writes only its own state, so a failure keeps any earlier screenshot.
    when (result) {
        is DesktopImageNormalizationResult.Success -> screenshot.value = result.jpegBytes
        is DesktopImageNormalizationResult.Failure -> notice.value = result.reason
        null -> {}
    }
}
