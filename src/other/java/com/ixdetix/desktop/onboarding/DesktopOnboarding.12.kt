package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.TermsAcceptedEvent
import com.ixdetix.license.PlanKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills the window and lays out [content] against the measured viewport, scaled for large windows.
 */
@Composable
fun ScaledForLargeWindow(content: @Composable () -> Unit) {
    // The BoxWithConstraints scope, which carries the measured maximum width and height, is passed
    // on with content so the layout can size itself against the real window.
    BoxWithConstraints(Modifier.fillMaxSize()) { scaledForLargeWindowLambda0(content, this) }
}
