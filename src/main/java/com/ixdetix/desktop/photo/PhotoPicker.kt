/*
 * Lets the user choose an image in a native AWT load dialog, reads its bytes and passes them to
 * DesktopImageNormalization.normalizedJPEG. Cancelling returns null, a read error returns a
 * Failure with a localized message, and otherwise the normalization result is returned unchanged.
 */
package com.ixdetix.desktop.photo

import com.ixdetix.desktop.image.DesktopImageNormalization
import com.ixdetix.desktop.image.DesktopImageNormalizationResult
import com.ixdetix.format.i18n.t
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Opens the native OS file picker and normalizes the chosen image to JPEG. */
object PhotoPicker {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "heic", "heif", "webp", "bmp", "gif")

    fun pickAndNormalize(): DesktopImageNormalizationResult? {
        val dialog = FileDialog(null as Frame?, t("Choose a photo"), FileDialog.LOAD).apply {
            // The suffix match is case-insensitive, so "IMG.HEIC" passes while "notes.txt" does
            // not.
            filenameFilter =
                java.io.FilenameFilter { _, name -> imageExtensions.any { name.lowercase().endsWith(".$it") } }
        }
        // The dialog is modal, so this call blocks until the user picks a file or cancels.
        dialog.isVisible = true
        val name = dialog.file
        val directory = dialog.directory
        dialog.dispose()
        if (name == null || directory == null) return null
        val raw =
            try {
                File(directory, name).readBytes()
            } catch (e: Exception) {
                return DesktopImageNormalizationResult.Failure(t("Couldn't read that file."))
            }
        return DesktopImageNormalization.normalizedJPEG(raw)
    }
}
