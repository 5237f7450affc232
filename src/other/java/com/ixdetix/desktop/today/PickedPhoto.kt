/*
 * Lets the user choose an image file, then reads and normalizes it on the IO dispatcher and stores
 * the result in the app model. The loading flag covers both the dialog and the read. The error is
 * cleared at the start and set only when normalization fails, so a cancelled pick or an unreadable
 * file shows no message.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.image.DesktopImageNormalizationResult
import com.ixdetix.desktop.image.DesktopImageNormalizer
import com.ixdetix.format.i18n.t
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun pickPhoto(
    scope: CoroutineScope,
    photoError: MutableState<String?>,
    isPhotoLoading: MutableState<Boolean>,
    appModel: AppModel,
) {
    scope.launch {
        isPhotoLoading.value = true
        photoError.value = null
        val chosen = withContext(Dispatchers.IO) {
            // A LOAD FileDialog is modal, so setting it visible blocks this IO thread until the
            // user closes it.
            val dialog = FileDialog(null as Frame?, t("Choose a photo"), FileDialog.LOAD)
            dialog.isVisible = true
            val directory = dialog.directory
            val file = dialog.file
            // When the dialog is cancelled, directory or file is null, which gives null and ends
            // the pick.
            if (directory == null || file == null) null else File(directory, file)
        }
        if (chosen == null) {
            isPhotoLoading.value = false
            return@launch
        }
        val outcome = withContext(Dispatchers.IO) {
            try {
                // A failed read returns null from the block instead of reaching the normalizer.
                runCatching { Files.readAllBytes(chosen.toPath()) }
                    .getOrElse { return@withContext null }
                    .let(DesktopImageNormalizer::normalize)
            } catch (error: CancellationException) {
                throw error
            }
        }
        // Loading is switched off before the outcome is handled, so it clears for success, failure
        // and unreadable files alike.
        isPhotoLoading.value = false
        when (outcome) {
            null -> Unit // unreadable file — reads like a cancelled pick
            is DesktopImageNormalizationResult.Success -> {
                // Only a successful normalization replaces the photo, and it passes the normalized
                // JPEG bytes.
                appModel.updatePhoto(outcome.jpegBytes)
            }
            is DesktopImageNormalizationResult.Failure -> {
                photoError.value = outcome.reason
            }
        }
    }
}
