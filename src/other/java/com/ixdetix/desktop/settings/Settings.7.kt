package com.ixdetix.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.format.i18n.t

@Composable
private fun CountryPickerRow(
    name: String,
    subtitle: String?,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Clickable is applied before padding, so the vertical padding is part of the tap target.
    // Button role lets accessibility services announce the row as actionable.
    return Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = Theme.textPrimary,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            )
            // A null subtitle adds no empty second line.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
        // The check icon's description gives screen readers the selection, which bold text alone
        // does not convey.
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = t("Selected"),
                tint = Theme.accent
            )
        }
    }
}

@Composable
private fun PhotoSection(appModel: AppModel) {
    // Loading and error state are held here, not in the content, so they survive recomposition and
    // the content can update them.
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Coroutines launched in this scope are cancelled when PhotoSection leaves the composition.
    val scope = rememberCoroutineScope()
    val bitmap: ImageBitmap? = rememberDecodedPhoto(appModel.photoBytes)
    return Card {
        PhotoSectionContent(bitmap, scope, appModel, isLoading, errorText, this)
    }
}
