package com.ixdetix.desktop.photo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Decodes the stored photo bytes into a Compose bitmap, or null when there are no bytes or they can't be decoded.
 */
@Composable
fun rememberDecodedPhoto(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    // remember compares arrays by identity, so a new array with the same bytes is decoded again.
    bytes?.let {
        try {
            Image.makeFromEncoded(it).toComposeImageBitmap()
        } catch (e: Exception) {
            // Corrupt or unsupported bytes show no photo instead of throwing.
            null
        }
    }
}
