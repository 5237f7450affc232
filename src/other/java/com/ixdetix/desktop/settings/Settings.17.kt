package com.ixdetix.desktop.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import kotlinx.coroutines.CoroutineScope

/**
 * The card content of the reason photo section: a loading indicator, the current
 * photo or a placeholder text, an optional error and the photo action buttons.
 */
@Composable
private fun ColumnScope.PhotoSectionContent(
    bitmap: ImageBitmap?,
    scope: CoroutineScope,
    appModel: AppModel,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
) {
    SectionHeader(t("Reason photo"))

    Box(modifier = Modifier.padding(top = 14.dp, bottom = 10.dp)) {
        // Loading is checked first, so any existing photo stays hidden until loading ends, and a
        // spinner shows even when a bitmap is present.
        when {
            isLoading.value -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(Theme.controlShape)
                        .background(Theme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Theme.accent)
                }
            }
            bitmap != null -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = t("Your current reason photo"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(Theme.controlShape),
                    contentScale = ContentScale.Crop,
                )
            }
            else -> {
                Text(t("No photo set."), color = Theme.textSecondary, fontSize = 12.sp)
            }
        }
    }

    if (errorText.value != null) {
        Text(
            errorText.value ?: "",
            color = Theme.warm,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    // The label depends only on bitmap, not on the loading state.
    TextLinkButton(
        if (bitmap == null) t("Add a photo") else t("Change photo"),
        onClick = remember(scope, appModel) {
            // photoSectionPick builds the click handler; remember rebuilds it only when scope or
            // appModel changes, so it is not recreated on each recomposition.
            photoSectionPick(scope, errorText, isLoading, appModel)
        },
    )
    if (bitmap != null) {
        TextLinkButton(
            t("Remove photo"),
            onClick = remember(appModel) {
                {
                    // Removal passes null to updatePhoto; this button appears only while a bitmap
                    // is present.
                    appModel.updatePhoto(null)
                }
            },
        )
    }
}

/**
 * A plain text label used in the developer section.
 */
@Composable
private fun DeveloperLabel(label: String) {
    Text(label)
}
