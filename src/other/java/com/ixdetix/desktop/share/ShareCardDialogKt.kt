/*
 * Holds the dialog's save step. It turns the drawn card layer into an AWT image and hands it to
 * saveAwtImage on the IO dispatcher.
 */
package com.ixdetix.desktop.share

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.toAwtImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the card layer, saves it off the UI thread and closes the dialog once it was saved. */
private suspend fun saveShareCard(
    graphicsLayer: GraphicsLayer,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
) {
    val image = graphicsLayer.toImageBitmap().toAwtImage()
    val saved = withContext(Dispatchers.IO) { saveAwtImage(image) }
    // The flag is cleared whether or not saving worked, so a failed save leaves the dialog open
    // and ready to retry.
    isSaving.value = false
    if (saved) onDismiss()
}
