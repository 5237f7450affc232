/*
 * Draws a preview of the desktop widget: an icon-and-name header, a label, a large value with its
 * unit, a detail line and a line for today. Colours follow the dark flag, text comes from a
 * WidgetFaceData that defaults to its Sample, and fixed labels are passed through t.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Value colour in the light style only; the dark style uses its own lighter green.
 */
private val Green = Color(0xFF2E7D5B)

// Preview card of the desktop widget, in light or dark style.
@Composable
private fun WidgetFace(dark: Boolean, data: WidgetFaceData = WidgetFaceData.Sample) {
    // ink colours the header, unit and today line, while muted colours the small labels and the
    // detail line.
    val ink = if (dark) Color.White else Color(0xFF1D332F)
    val muted = if (dark) Color(0xFFB8BDBB) else Color(0xFF66706C)
    Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description means accessibility services pass over this decorative
            // icon.
            Image(
                painterResource("tlv_icon.png"),
                null,
                Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)),
            )
            Spacer(Modifier.size(8.dp))
            Text(t("The Long View"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            data.label ?: t("WON BACK"),
            color = muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
        // Bottom alignment sets the small unit against the foot of the 40sp value, and the unit's
        // 8dp bottom padding lifts it off that edge.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                data.value,
                color = if (dark) Color(0xFF7FD6AC) else Green,
                fontSize = 40.sp,
                fontFamily = Theme.displaySerif,
            )
            Text(data.unit, Modifier.padding(bottom = 8.dp), color = ink, fontSize = 15.sp)
        }
        Text(data.detail, color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // The TODAY heading is drawn only when hasSeparateTodayHeading returns true; otherwise
        // todayLine follows the detail line without a heading.
        if (data.hasSeparateTodayHeading()) {
            Text(
                t("TODAY"),
                color = muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
        }
        Text(data.todayLine(), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
