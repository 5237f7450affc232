/*
 * Loads two PNG images from the classpath as Compose bitmaps and caches each decode with remember,
 * so recomposition does not decode again; a missing resource gives null.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/** The welcome mark, decoded once from the jar resources; null when the resource is missing. */
@Composable
fun rememberWelcomeMark(): ImageBitmap? = remember {
    // The leading slash resolves the path from the classpath root, and use closes the stream once
    // its bytes are read.
    object {}.javaClass.getResourceAsStream("/welcome_mark.png")
        ?.use { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
}

@Composable
fun rememberWindowIcon(): Painter? {
    val image = remember {
        object {}.javaClass.getResourceAsStream("/tray-icon.png")
            ?.use { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
    }
    // Keyed on the bitmap, so the painter is rebuilt only when that instance changes.
    return remember(image) { image?.let { BitmapPainter(it) } }
}
