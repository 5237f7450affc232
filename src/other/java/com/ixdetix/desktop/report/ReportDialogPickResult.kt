/*
 * Routes one image-normalization outcome into dialog state: a success stores its JPEG bytes as the
 * screenshot, and a failure stores its reason as the notice text.
 */
package com.ixdetix.desktop.report

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.image.DesktopImageNormalizationResult

internal class ReportDialogPickResult(
    private val result: DesktopImageNormalizationResult?,
    private val screenshot: MutableState<ByteArray?>,
    private val notice: MutableState<String>,
) {
    fun apply() {
        when (result) {
            is DesktopImageNormalizationResult.Success -> screenshot.value =
                result.jpegBytes
            is DesktopImageNormalizationResult.Failure -> notice.value =
                result.reason
            // A null result leaves both the screenshot and the notice unchanged.
            null -> Unit
        }
    }
}
