/*
 * Captures a graphics layer as an AWT image, saves it on the IO dispatcher, then clears the saving
 * flag.
 */
package com.ixdetix.desktop.share

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.toAwtImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveShareCard(
    graphicsLayer: GraphicsLayer,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
) {
    val bitmap = graphicsLayer.toImageBitmap().toAwtImage()
    val saved = withContext(Dispatchers.IO) { saveImage(bitmap) }
    isSaving.value = false
    // Dismisses only if the save succeeded; otherwise the caller stays open with saving already
    // reset.
    if (saved) onDismiss()
}
