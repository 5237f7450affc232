package com.ixdetix.desktop.today

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.HeroWinBackView
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.domain.Forecast
import com.ixdetix.format.i18n.t

// The hero card: the decoded photo with its veil (or a tinted card without a photo),
// the win-back view, the caption edit row and the share link.
@Composable
private fun ForecastHero(
    forecast: Forecast,
    goalYears: Double,
    onShare: () -> Unit,
    backgroundPhoto: ByteArray?,
    photoVeil: Float,
    photoInk: PhotoInk,
    photoCaption: String?,
    onEditCaption: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null result takes the tinted card branch, so the hero and caption still show without a
        // photo.
        val photo = rememberDecodedPhoto(backgroundPhoto)
        if (photo != null) {
            // A photo backdrop for the hero card, cropped to fill, with a veil gradient so the
            // win-back view and the caption read over it. The veil setting strengthens it.
            val v = photoVeil.coerceIn(0f, 1f)
            // The veil value is clamped to 0..1 above, so every alpha stays within 0..1. At v = 0
            // the stops are 0.55, 0.34, 0.05 and 0.55; at v = 1 they are 0.80, 0.56, 0.27 and
            // 0.83. The photo shows most clearly around the 0.62 stop.
            val tintTop = 0.55f + 0.25f * v
            val tintHero = 0.34f + 0.22f * v
            val tintMid = 0.05f + 0.22f * v
            val tintLow = 0.55f + 0.28f * v
            // The box height is multiplied by the font scale so larger system text still fits over
            // the photo; at a font scale of 1.3 the card is 572dp tall.
            val heroHeight = 440.dp * LocalDensity.current.fontScale
            Box(
                modifier = Modifier.fillMaxWidth().height(heroHeight).clip(Theme.cardShape),
            ) {
                // The photo is decorative; the caption row below carries the meaning for
                // accessibility.
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
                // Box draws later children above earlier ones, so the veil must come after the
                // image and before the text it darkens the photo for.
                Box(
                    modifier =
                        Modifier.matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to photoInk.veil.copy(alpha = tintTop),
                                    0.46f to photoInk.veil.copy(alpha = tintHero),
                                    0.62f to photoInk.veil.copy(alpha = tintMid),
                                    1f to photoInk.veil.copy(alpha = tintLow),
                                ),
                            ),
                )
                Box(
                    modifier = Modifier.align(Alignment.TopStart).padding(24.dp),
                ) {
                    HeroWinBackView(forecast.recoveredYears, goalYears, photoInk = photoInk)
                }
                Row(
                    modifier =
                        Modifier.align(Alignment.BottomStart)
                            .padding(24.dp)
                            .fillMaxWidth()
                            .clickable(
                                role = Role.Button,
                                onClickLabel = t("Edit the words shown on your photo"),
                                onClick = onEditCaption,
                            )
                            .semantics {
                                heroCaptionSemanticsHero(photoCaption, this)
                            },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = photoCaption ?: t("Why you're doing this"),
                        modifier = Modifier.weight(1f, fill = false),
                        color = photoInk.text,
                        fontSize = 21.sp,
                        fontFamily = FontFamily.Serif,
                    )
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = photoInk.secondaryText,
                    )
                }
            }
        } else {
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(Theme.cardShape)
                        .background(Theme.accent.copy(alpha = 0.10f))
                        .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No photo ink is passed here because the text sits on the tinted card, not on a
                // photo.
                HeroWinBackView(forecast.recoveredYears, goalYears, photoInk = null)
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clickable(
                                role = Role.Button,
                                onClickLabel = t("Edit the words shown on your photo"),
                                onClick = onEditCaption,
                            )
                            .semantics {
                                heroCaptionSemanticsColumn(photoCaption, this)
                            },
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = photoCaption ?: t("Why you're doing this"),
                        modifier = Modifier.weight(1f, fill = false),
                        color = Theme.textPrimary,
                        fontSize = 21.sp,
                        fontFamily = FontFamily.Serif,
                    )
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Theme.textSecondary,
                    )
                }
            }
        }
        // The share link sits at the foot of the hero.
        TextLinkButton(t("Share your progress"), onShare)
    }
}
