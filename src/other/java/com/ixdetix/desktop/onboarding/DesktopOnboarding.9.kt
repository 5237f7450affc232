/*
 * Builds the confirmation dialog for saving a replayed onboarding. Each draft field is compared
 * with the app model's current value or the app-lock settings, and every field that would change
 * adds one icon, title and subtitle row. The draft photo, or the default photo when the draft has
 * none, is decoded once. That photo, the rows, the draft and the replay then go to
 * ReplaySaveDialogContent.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Dialog
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.label
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import org.jetbrains.skia.Image

/** Optional promise header override, read from the environment. */
val debugPromiseHeader: String? = System.getenv("THE_LONG_VIEW_PROMISE_HEADER")
