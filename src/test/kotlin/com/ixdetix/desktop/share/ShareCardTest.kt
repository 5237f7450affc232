/*
 * Opens the share card dialog with a card built from fixed figures, picks Milestone and saves it.
 * The save lambda routes saveImage to a file in a temporary directory. The dismiss callback is the
 * signal that saving has finished, after which the written PNG is read back.
 */
package com.ixdetix.desktop.share

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ShareCardTest {
    @Test
    fun theShownCardIsSavedAsAPng() = runComposeUiTest {
        val dir = createTempDirectory().toFile()
        var dismissed = false
        setContent {
            ShareCardDialog(
                ShareCard.available(recoveredYears = 0.5, goalYears = 2.0, totalSmokeFreeDays = 40),
                onDismiss = { dismissed = true },
                save = { saveImage(it) { File(dir, "my card") } },
            )
        }
        onNodeWithText("Milestone").performClick()
        onNodeWithText("Save image").performClick()
        waitUntil(timeoutMillis = 5_000) { dismissed }
        val png = ImageIO.read(File(dir, "my card.png"))
        // Equal width and height means the saved image must be square.
        assertEquals(png.width, png.height)
    }
}
