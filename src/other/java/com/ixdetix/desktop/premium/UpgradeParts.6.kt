/*
 * Provides a private column that centers caller-supplied content within a minimum height taken from the
 * pane height. They share no state and only lay out what the caller passes in.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * The pinned column: content centered vertically, but never shorter than the pane
 * height minus 24.dp.
 */
@Composable
private fun PinnedOfferColumn(
    paneH: Dp,
    pinned: @Composable () -> Unit,
) {
    // Putting widthIn before fillMaxWidth fills narrow panes but caps the width at 560.dp. The
    // spacedBy arrangement puts 8.dp between children and centers the group in any spare height.
    // For example, a 600.dp pane gives a 576.dp minimum.
    Column(
        modifier =
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(min = paneH - 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { pinned() }
}
