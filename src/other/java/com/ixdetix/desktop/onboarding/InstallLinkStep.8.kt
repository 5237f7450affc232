/*
 * Lays out the install-link onboarding step as a centered title followed by device art and the
 * caller's form, either side by side or stacked. The caller chooses the layout through wide, big,
 * height and artSize, and supplies the form and action slots as composables. inSettings swaps the
 * title copy and, in the stacked layout only, adds a headline and body text under the art.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.InstallLinkCopy

// Content of the install-link step inside the onboarding column.
// Members used here but declared elsewhere in the file:
//   @Composable fun installLinkTitle(title: String, appName: String): AnnotatedString
//   @Composable fun DevicesArt(icon: Painter, side: Dp)
@Composable
private fun ColumnScope.InstallLinkContent(
    inSettings: Boolean,
    appName: String,
    big: Boolean,
    wide: Boolean,
    height: Dp,
    artSize: Dp,
    form: @Composable () -> Unit,
    continueAndLater: @Composable () -> Unit,
    icon: Painter,
) {
    // The title copy comes from InstallLinkCopy and depends on inSettings; installLinkTitle
    // receives appName again alongside the chosen string.
    val titleText = installLinkTitle(
        if (inSettings) InstallLinkCopy.settingsTitle(appName) else InstallLinkCopy.title(appName),
        appName,
    )
    // big raises the font from 27 to 36 sp, and the line height rises with it from 33 to 44 sp.
    Text(
        titleText,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.textPrimary,
        fontSize = if (big) 36.sp else 27.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = if (big) 44.sp else 33.sp,
    )
    // In the wide layout the art side is 56% of height, clamped to 300–460 dp: a height of 700 dp
    // gives 392 dp, while 900 dp would give 504 dp and is capped at 460 dp.
    if (wide) {
        // Wide layout: art on the left, form and actions on the right.
        val wideArt = (height * 0.56f).coerceIn(300.dp, 460.dp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The art box and the form column both take weight 1f, so they share the width left
            // after the 48 dp gap equally; the fixed height keeps the art at its clamped size.
            Box(
                modifier = Modifier.weight(1f).height(wideArt),
                contentAlignment = Alignment.Center,
            ) {
                DevicesArt(icon, wideArt)
            }

            // spacedBy with CenterVertically keeps 14 dp between the form and the actions and
            // centers the pair vertically in the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                form()
                continueAndLater()
            }
        }
    } else {
        // The stacked layout uses artSize unclamped, for both the box height and the art side.
        Box(
            modifier = Modifier.fillMaxWidth().height(artSize),
            contentAlignment = Alignment.Center,
        ) {
            DevicesArt(icon, artSize)
        }
        // The wide branch never shows this extra text, even in settings.
        if (inSettings) {
            // Settings variant: a headline and body text under the art.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = InstallLinkCopy.settingsHeadline(appName),
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = InstallLinkCopy.settingsBody(appName),
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
        }
        // Only form is emitted here; continueAndLater is never invoked in the stacked branch.
        form()
    }
}
