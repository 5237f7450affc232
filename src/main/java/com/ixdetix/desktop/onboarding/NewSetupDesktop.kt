/*
 * Builds parts of the desktop setup flow: the pill position for a setup step, the draft's reason
 * photo, the name field and the stay-on-plan step. StayOnPlanStep keeps local state for alerts and
 * start-at-login. It passes that state to StayOnPlanScreen along with callbacks that each log an
 * event through the setup track. On either exit path it applies the login choice before calling
 * onFinish. The photo shown there comes from rememberDraftPhoto, so a draft without picked bytes
 * still shows the default photo.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.LoginItem
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.i18n.t

/** Position of this step among the pills; steps after [SetupStep.WIN_BACK] shift down by one. */
fun pillIndexFor(step: SetupStep): Int = step.pillIndex - if (step.pillIndex > SetupStep.WIN_BACK.pillIndex) 1 else 0

/** Decode the draft photo — falls back to the default photo if none was picked. */
@Composable
fun rememberDraftPhoto(draft: OnboardingDraft): ImageBitmap? =
    rememberDecodedPhoto(draft.photoBytes ?: DefaultReasonPhoto.bytes)

/** Name field — a wide white rounded box with a placeholder; glows while no name is typed. */
@Composable
fun NameBox(name: String, onChange: (String) -> Unit) {
    // While blank, the field glows to guide the user here.
    BasicTextField(
        value = name,
        onValueChange = { onChange(it.take(40)) },
        modifier =
            Modifier.fillMaxWidth().height(50.dp).guideGlow(name.isBlank()).clip(RoundedCornerShape(14.dp))
                .background(Color.White),
        textStyle = TextStyle(color = Theme.textPrimary, fontSize = 18.sp, textAlign = TextAlign.Center),
        singleLine = true,
        cursorBrush = SolidColor(Theme.accent),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().height(50.dp), contentAlignment = Alignment.Center) {
                // This check uses isEmpty while the glow uses isBlank, so a name of only spaces
                // hides the placeholder but keeps the field glowing.
                if (name.isEmpty()) {
                    Text(t("Your name"), color = Theme.textSecondary, fontSize = 18.sp)
                }
                // Drawn after the placeholder so the typed text and cursor sit on top of it inside
                // the centered box.
                inner()
            }
        },
    )
}

/** Stay-on-plan step: offers alerts and, where supported, starting at login. */
@Composable
fun StayOnPlanStep(draft: OnboardingDraft, onFinish: () -> Unit) {
    // Each callback below sends its event name through this track before it changes any state.
    val track = LocalSetupTrack.current
    // Alerts can start already on via the thelongview.alertsOn system property.
    var alertsOn by remember { mutableStateOf(System.getProperty("thelongview.alertsOn") == "1") }
    // Loaded once and kept across recompositions; runCatching turns a missing or unreadable icon
    // into null, which is passed on as the app icon.
    val icon =
        remember { runCatching { useResource("tlv_icon.png") { loadImageBitmap(it) } }.getOrNull() }
    // Defaults to on; the value only takes effect inside finish, and only where LoginItem is
    // supported.
    var startAtLogin by remember { mutableStateOf(true) }
    // Both Continue and Maybe later route here, so the login setting is applied whether or not
    // alerts were turned on, and always before onFinish leaves the step.
    val finish = {
        if (LoginItem.isSupported) LoginItem.update(startAtLogin)
        onFinish()
    }
    val profileName = ProfileName.get()
    val photo = rememberDraftPhoto(draft)
    // alertsOn is only ever set to true by onAlertsOn; nothing in this step turns it back off.
    StayOnPlanScreen(
        draft = draft,
        name = profileName,
        photo = photo,
        appIcon = icon,
        alertsOn = alertsOn,
        onTurnOn = {
            track("turn_on_alerts")
            alertsOn = true
        },
        onContinue = {
            track("continue_alerts_on")
            finish()
        },
        onMaybeLater = {
            track("maybe_later")
            finish()
        },
        loginSlot = {
            if (LoginItem.isSupported) {
                // Shown under the same LoginItem.isSupported check that finish uses, so the switch
                // only appears where its value will be applied.
                SwitchRow(
                    t("Start at login"),
                    startAtLogin,
                    { startAtLogin = it },
                    Modifier.padding(vertical = 4.dp),
                    t("Opens when you sign in to your computer"),
                    tag = "setup_start_at_login",
                )
            }
        },
    )
}
