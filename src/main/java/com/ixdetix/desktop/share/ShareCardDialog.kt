/*
 * Shows a dialog that previews a share card, lets the person switch between the given cards and
 * optionally add their name, and saves the previewed card as a PNG. ShareCardDialog keeps the
 * selected card, the name toggle and a saving flag as remembered state, and passes them to
 * ShareCardContent, which lays out the square card. On every draw, the card's Box records its
 * drawing into a graphics layer. The save button turns that layer into an AWT image and hands it
 * to saveImage. topLabelText and topLabel build the heading, and only a won-back card that has won
 * something can carry the name.
 */
package com.ixdetix.desktop.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.domain.SmokingModel
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import java.awt.FileDialog
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preview of the shareable cards with a "Save image" action that writes the
 * selected card to a PNG file chosen in a save dialog.
 */
@Composable
fun ShareCardDialog(cards: List<ShareCard>, onDismiss: () -> Unit, save: (BufferedImage) -> Boolean = { saveImage(it) }) {
    // With no cards there is nothing to preview, so the dialog dismisses itself during composition
    // and returns before creating any state.
    if (cards.isEmpty()) { onDismiss(); return }
    val scope = rememberCoroutineScope()
    // Remembered without a key, so the chosen card survives recompositions; the first card is the
    // default.
    var selected by remember { mutableStateOf(cards.first()) }
    // Whether the person's name is printed on a won-back card.
    var addsName by remember { mutableStateOf(false) }
    // Read again on every recomposition; an empty result hides the name toggle further down.
    val personName = ProfileNameRules.normalized(ProfileName.get())
    // Disables the save button while a save is running, so a second tap can't start another write.
    var isSaving by remember { mutableStateOf(false) }

    // Records the card as drawn so it can be saved as an image.
    val layer = rememberGraphicsLayer()

    // The confirm button saves and then closes only on success, while the dismiss button and an
    // outside dismiss close without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Theme.background,
        confirmButton = {
            PrimaryButton(
                text = if (isSaving) t("Saving…") else t("Save image"),
                enabled = !isSaving,
                onClick = {
                    Stats.tap("share", "save_image")
                    isSaving = true
                    scope.launch {
                        // toImageBitmap is a suspending call, hence the coroutine. It reads
                        // whatever the layer last recorded, so the saved image matches the
                        // preview, name included. saveImage then shows a modal file dialog and
                        // returns only once that dialog closes, on the IO dispatcher, so the UI
                        // thread is not held inside this coroutine meanwhile.
                        val image = layer.toImageBitmap().toAwtImage()
                        val saved = withContext(Dispatchers.IO) { save(image) }
                        // Reset whatever the outcome, so after a cancel or a failed write the
                        // button is enabled again and the dialog stays open; only a successful
                        // write dismisses it.
                        isSaving = false
                        if (saved) onDismiss()
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = { Stats.tap("share", "done"); onDismiss() }) {
                Text(t("Done"), color = Theme.accent, fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Text(
                t("Share your card"),
                fontSize = 22.sp, color = Theme.textPrimary, fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // A single card needs no picker.
                if (cards.size > 1) {
                    Row(
                        modifier = Modifier.selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Picking a card only changes selected; the name toggle keeps its value
                        // across the switch.
                        cards.forEach { card ->
                            FilterChip(
                                selected = card == selected,
                                onClick = {
                                    // Only the kind of card is reported, never its content.
                                    Stats.tap("share", "card_${if (card is ShareCard.Health) "health" else "wonback"}")
                                    selected = card
                                },
                                label = { Text(pickerLabel(card)) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = Theme.accent,
                                    selectedLabelColor = Theme.onAccent,
                                ),
                            )
                        }
                    }
                }
                // The card as shown; the same drawing is recorded into the
                // layer that gets saved.
                Box(
                    modifier = Modifier
                        .width(340.dp)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .drawWithContent {
                            // Recording first and then drawing the layer means the screen shows
                            // exactly the pixels held for saving; drawing the content directly
                            // instead would leave the layer empty or stale when the save button
                            // reads it.
                            layer.record { this@drawWithContent.drawContent() }
                            drawLayer(layer)
                        },
                ) {
                    ShareCardContent(
                        card = selected,
                        // topLabelText only prints the name on a won-back card.
                        name = if (addsName) personName else null,
                    )
                }
                // Null for health and days-without cards, which never get the name toggle.
                val winCard = selected as? ShareCard.WonBack
                // Offer the toggle only when there is a name to add and a
                // won-back card has actually won something.
                if (personName.isNotEmpty() && winCard != null && Format.winBack(winCard.recoveredYears, winCard.goalYears).hasWonSomething) {
                    // When the toggle is hidden, addsName keeps its value. topLabelText ignores
                    // the name on cards that don't qualify, so switching back to a winning
                    // won-back card shows the name again.
                    SwitchRow(
                        label = t("Add my name"),
                        checked = addsName,
                        onCheckedChange = { on ->
                            Stats.tap("share", "add_name", on)
                            addsName = on
                        },
                    )
                }
            }
        },
    )
}

/**
 * The when has no else branch, so it must cover every ShareCard subtype; a new kind of card won't
 * compile until it gets a picker label here.
 */
private fun pickerLabel(card: ShareCard): String = when (card) {
    is ShareCard.WonBack -> t("Time won")
    is ShareCard.Health -> t("Milestone")
    is ShareCard.FreeDays -> t("Days without")
}

/**
 * The shared 1:1 square: top label, hero block, brand stack. `name` is
 * printed in the label only on a won-back card that has won something.
 */
@Composable
private fun ShareCardContent(card: ShareCard, name: String?) {
    // The background comes before the padding, so it fills the whole square, and that filled
    // square is what the layer records and saves.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(Theme.background)
            .padding(28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 1 top label
        Text(
            topLabelText(card, name),
            fontSize = 13.sp, color = Theme.textSecondary,
            fontWeight = FontWeight.SemiBold, letterSpacing = labelTracking(2f),
        )
        // 2 middle block
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (card) {
                is ShareCard.WonBack -> {
                    // state supplies the won-or-not decision, the forecast hero and the caption;
                    // won splits the recovered years into parts, of which only the days are used
                    // here.
                    val state = Format.winBack(card.recoveredYears, card.goalYears)
                    val won = Format.winBackParts(card.recoveredYears)
                    // A goal that has won something shows the days won;
                    // otherwise the forecast hero is shown.
                    val hero = if (state.hasWonSomething) L10n.count(won.days) to Format.dayUnit(won.days)
                               else state.hero.value to state.hero.unit
                    // hero.first is the large number and hero.second its unit, taken from
                    // whichever branch was chosen above.
                    Text(hero.first, color = Theme.accent, fontSize = 80.sp, fontWeight = FontWeight.Bold)
                    Text(hero.second, color = Theme.textSecondary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Text(
                        state.caption, color = Theme.textSecondary, fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                is ShareCard.FreeDays -> {
                    // Days become years by dividing by 365.25, the average year length counting
                    // leap days, so 730 days gives about 1.999 years. topLabel repeats the same
                    // call, so the caption and the top label come from the same state.
                    val state = Format.winBackFree(
                        card.days / SmokingModel.daysPerYear,
                        Format.freeDaysGoal(card.days) / SmokingModel.daysPerYear,
                        card.habit,
                    )
                    // Unlike the won-back card, the hero here is always the raw day count; the
                    // state only supplies the caption.
                    Text(L10n.count(card.days), color = Theme.accent, fontSize = 80.sp, fontWeight = FontWeight.Bold)
                    Text(Format.dayUnit(card.days), color = Theme.textSecondary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Text(
                        state.caption, color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                is ShareCard.Health -> {
                    // Title and detail go through t, so the milestone holds untranslated text that
                    // is looked up here.
                    Text(t(card.milestone.title), color = Theme.accent, fontSize = 46.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(
                        t(card.milestone.detail), color = Theme.textSecondary, fontSize = 15.sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
        }
        // 3 bottom brand stack
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // hairline divider
            Box(
                Modifier.padding(bottom = 14.dp).size(100.dp, 1.dp)
                    .background(Theme.divider),
            )
            // Brand mark: a 10 dp square with a 5 dp corner radius, which makes it a circle,
            // beside the app name.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(Theme.accent))
                Text(t("The Long View"), color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * The top label. With a [name] on a won-back card that has won something, the
 * label names the person in upper case, with the name in the accent colour.
 */
@Composable
private fun topLabelText(card: ShareCard, name: String?): AnnotatedString {
    val base = topLabel(card)
    // Don't name at a goal that hasn't won anything — fall back to the base label.
    if (name.isNullOrEmpty() || card !is ShareCard.WonBack ||
        !Format.winBack(card.recoveredYears, card.goalYears).hasWonSomething
    ) {
        // A missing or empty name, any other card kind, or a won-back card that hasn't won falls
        // back to the plain label, so callers can pass the name unconditionally.
        return AnnotatedString(base)
    }
    // Kotlin's uppercase() doesn't depend on the default locale, so "ana" becomes "ANA" the same
    // way on every system.
    val caps = name.uppercase()
    // The name goes in as a format argument so a translation can place it anywhere in the
    // sentence; untranslated, "ANA" gives "ANA HAS WON BACK".
    val full = t("%1\$s HAS WON BACK", caps)
    return buildAnnotatedString {
        append(full)
        // The name's position is searched for in the finished string rather than assumed to be 0;
        // for "ANA HAS WON BACK" start is 0 and the accent covers 0 until 3. If a translation
        // leaves the name out, indexOf returns -1 and the label stays unstyled.
        val start = full.indexOf(caps)
        if (start >= 0) addStyle(SpanStyle(color = Theme.accent), start, start + caps.length)
    }
}

/** The top label without a name. */
private fun topLabel(card: ShareCard): String = when (card) {
    // "TO WIN BACK" only before there is an actual win.
    is ShareCard.WonBack ->
        if (Format.winBack(card.recoveredYears, card.goalYears).hasWonSomething) t("YOU'VE WON BACK") else t("TO WIN BACK")
    is ShareCard.Health -> t("REACHED")
    is ShareCard.FreeDays -> Format.winBackFree(
        card.days / SmokingModel.daysPerYear,
        Format.freeDaysGoal(card.days) / SmokingModel.daysPerYear,
        card.habit,
    ).label
}

/**
 * Save [image] as a PNG to the file [choose] names (the native save dialog). Returns true on write.
 */
internal fun saveImage(image: BufferedImage, choose: () -> File? = ::chooseCardFile): Boolean {
    val chosen = choose() ?: return false
    val name = chosen.name
    val dir = chosen.parentFile
    // The check ignores case, so "card.PNG" is kept as is while "card" becomes "card.png".
    val target = if (name.lowercase().endsWith(".png")) name else "$name.png"
    return try {
        // Any exception from the write, such as one for a folder that can't be written to, is
        // caught below and turned into false.
        ImageIO.write(image, "png", File(dir, target))
        true
    } catch (_: Exception) {
        false
    }
}

/** The file picked in the native save dialog, or null after a cancel. */
private fun chooseCardFile(): File? {
    // A null owner frame gives a free-standing dialog that isn't tied to any window.
    val dialog = FileDialog(null as Frame?, t("Save your card"), FileDialog.SAVE)
    // Prefills the suggested file name, which the person can change.
    dialog.file = "the-long-view.png"
    // For a save dialog this blocks until the person confirms or cancels.
    dialog.isVisible = true
    // file and directory are null after a cancel, which reports false and keeps the share dialog
    // open.
    val name = dialog.file
    val dir = dialog.directory
    dialog.dispose()
    if (name == null || dir == null) return null
    return File(dir, name)
}
