/*
 * Draws a small round close button: an outer clickable box gives the touch area and its
 * accessibility label, and centres a tinted circle holding the close icon.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme

/**
 * The caller's modifier comes first in the chain, so any padding or placement it adds wraps the
 * fixed 44dp target rather than shrinking it.
 */
@Composable
private fun CloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // 44dp touch target around a smaller 22dp circular badge.
    Box(
        modifier
            .size(44.dp)
            .clickable(role = Role.Button, onClick = onClose)
            .semantics { contentDescription = "Close" },
        contentAlignment = Alignment.Center
    ) {
        // Clipping before the background keeps the tint inside the circle; the tint is the
        // secondary text colour at 22% opacity.
        Box(
            Modifier.size(22.dp).clip(CircleShape).background(Theme.textSecondary.copy(alpha = 0.22f)),
            contentAlignment = Alignment.Center
        ) {
            // The description is null because the outer box already announces "Close", so screen
            // readers would otherwise read it twice.
            Icon(
                Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = Theme.textSecondary
            )
        }
    }
}
