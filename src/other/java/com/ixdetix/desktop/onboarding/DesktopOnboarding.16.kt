/*
 * Lays out the onboarding photo step, where the user sees a photo preview, can enter a name, picks
 * a photo and fills in a reason field supplied by the caller. Whether the choose-photo link takes
 * focus on entry is decided once and drives both the focus effect and the link's modifier. Photo
 * picking goes through pickPhoto, which gets the same isLoading and errorText holders that the
 * preview and the error text read, so those holders carry its progress and failures back into this
 * layout.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import kotlinx.coroutines.CoroutineScope

/**
 * Requests focus only when asked, so the same effect can run for steps that should not take focus.
 */
private fun requestPhotoFocus(takeFocus: Boolean, photoFocus: FocusRequester) {
    if (takeFocus) {
        photoFocus.requestFocus()
    }
}

// Content of the photo step: the photo preview, the name field, the choose-photo link and the
// reason examples, either side by side on a wide window or stacked on a narrow one.
@Composable
private fun BoxWithConstraintsScope.PhotoStepContent(
    focusPhotoOnEntry: Boolean,
    photoFocus: FocusRequester,
    wideLayout: Boolean,
    photoBytes: ByteArray?,
    choosePhotoTitle: String,
    track: (String) -> Unit,
    scope: CoroutineScope,
    draft: OnboardingDraft,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    reasonField: @Composable (Modifier) -> Unit,
    name: MutableState<String>,
    showsNameField: Boolean,
    showsPromiseHeader: Boolean,
) {
    // Keyed on both arguments, so a change to either runs the request again.
    LaunchedEffect(focusPhotoOnEntry, photoFocus) {
        requestPhotoFocus(focusPhotoOnEntry, photoFocus)
    }
    // Uses the same flag as the effect above, so focus is only requested when this requester is
    // attached to the choose-photo link.
    val photoActionModifier = if (focusPhotoOnEntry) Modifier.focusRequester(photoFocus) else Modifier

    // Both conditions must hold: a caller asking for the wide layout in a 700dp-wide box still
    // gets the stacked column.
    if (wideLayout && maxWidth >= 760.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both columns have weight 1f, so each takes half of the width left after the 44dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PhotoPreview(photoBytes, isLoading.value, 200.dp, true, 330.dp)
                // The error line appears only while errorText is non-null, and pickPhoto gets the
                // same holder.
                if (errorText.value != null) {
                    Text(
                        errorText.value ?: "",
                        color = Theme.Warm,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Only track, scope and draft are keys, so the cached lambda keeps the errorText
                // and isLoading holders from the first composition.
                val onChoosePhoto = remember(track, scope, draft) {
                    {
                        track("choose_photo")
                        pickPhoto(scope, errorText, isLoading, draft)
                    }
                }
                TextLinkButton(choosePhotoTitle, onChoosePhoto, photoActionModifier)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val onNameChange = remember { { value: String -> name.value = value } }
                NameBox(name.value, onNameChange)
                // The wide layout always shows the name box and the examples and ignores
                // showsNameField and showsPromiseHeader.
                ReasonExamples(draft, true)
                reasonField(Modifier.fillMaxWidth())
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stacked layout honours both flags, unlike the wide one.
            if (showsNameField) {
                val onNameChange = remember { { value: String -> name.value = value } }
                NameBox(name.value, onNameChange)
            }
            // The last size is 280dp when the name box is shown above and 205dp when it is hidden.
            PhotoPreview(
                photoBytes,
                isLoading.value,
                200.dp,
                true,
                if (showsNameField) 280.dp else 205.dp,
            )
            if (errorText.value != null) {
                Text(
                    errorText.value ?: "",
                    color = Theme.Warm,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            val onChoosePhoto = remember(track, scope, draft) {
                {
                    track("choose_photo")
                    pickPhoto(scope, errorText, isLoading, draft)
                }
            }
            TextLinkButton(choosePhotoTitle, onChoosePhoto, photoActionModifier)
            if (showsPromiseHeader) {
                ReasonExamples(draft)
            }
            reasonField(Modifier.fillMaxWidth())
        }
    }
}
