/*
 * Lays out one onboarding screen as a single centred column: a heading, a tray preview that takes
 * the leftover height, a caption, the continue button and, optionally, progress pills. onContinue
 * and the nullable buttonTitle go straight to PrimaryButton, while dotIndex and dotCount are used
 * only by TrayPills.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

// Onboarding step showing the widget in the system tray, with a continue
// button and optional progress pills.
@Composable
fun WidgetTrayStep(
    onContinue: () -> Unit,
    dotIndex: Int,
    dotCount: Int,
    buttonTitle: String? = t("Keep In Sync"),
    showDots: Boolean = true,   // false hides the progress pills
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp)
            .padding(top = 28.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            t("See your progress at a glance"), color = Theme.textPrimary, fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        // The desktop preview, on as large a screen as fits.
        Box(Modifier.weight(1f).widthIn(max = 760.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The preview is drawn from WidgetFaceData.sample.
            TrayDesktop(WidgetFaceData.sample)
        }
        Spacer(Modifier.height(14.dp))
        Text(
            t("Find The Long View in the system tray"), color = Theme.textPrimary, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // Uses the same 520dp cap as the pills, so the button and pills line up in width.
        Box(Modifier.widthIn(max = 520.dp)) {
            PrimaryButton(buttonTitle, onClick = onContinue)
        }
        Spacer(Modifier.height(22.dp))
        // With showDots false the 22dp spacer above still stays at the bottom.
        if (showDots) TrayPills(dotIndex, dotCount, Modifier.widthIn(max = 520.dp))
    }
}
