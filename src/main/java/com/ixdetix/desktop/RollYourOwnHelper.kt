/*
 * Shows a collapsible helper that turns a pouch price and a roll-up count into an equivalent price
 * per pack. Tapping the header flips a remembered open flag, which reveals two text fields. Each
 * edit stores the text in remembered state, then reprices through the local packPrice function and
 * passes the result to onPrice. The same calculation runs again on every recomposition to show a
 * summary line. Invalid or non-positive input skips the callback, so the last reported price stays
 * in place.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

/**
 * The roll-your-own assist: "Rolling your own? Count each roll-up as a
 * cigarette." A small pouch-price plus how many roll-ups a pouch makes
 * reprices the pack.
 *
 * Reuses the shared [MoneySaved.parsePrice], [MoneySaved.parseWholeCount],
 * and [Format.money].
 */
@Composable
fun RollYourOwnHelper(cigarettesPerPack: Double, onPrice: (Double) -> Unit) {
    var isOpen by remember { mutableStateOf(false) }
    var pouchText by remember { mutableStateOf("") }
    // The roll-up count starts at 50, so a price appears as soon as a pouch price is typed.
    var rollupsText by remember { mutableStateOf("50") }
    // Price of a pack implied by the pouch price and roll-ups per pouch; null unless both are positive.
    fun packPrice(pouch: String, rollups: String): Double? {
        val pouchPrice = MoneySaved.parsePrice(pouch) ?: return null
        if (pouchPrice <= 0) return null
        val count = MoneySaved.parseWholeCount(rollups) ?: return null
        if (count <= 0) return null
        return pouchPrice * cigarettesPerPack / count
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val tapToggle = rememberTap("roll_your_own")
        // Keying remember on tapToggle means a new toggle lambda is built whenever rememberTap
        // hands back a different function.
        val onToggle = remember(tapToggle) { { tapToggle(); isOpen = !isOpen } }
        Column(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                t("Rolling your own?"),
                color = Theme.accent,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            Text(
                t("Count each roll-up as a cigarette."),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        if (isOpen) {
            // The keys rebuild the handler when onPrice or cigarettesPerPack changes, because
            // packPrice captures cigarettesPerPack; rollupsText is read through state, so the
            // handler always sees its current value.
            val onPouchChange = remember(cigarettesPerPack, onPrice) {
                { s: String ->
                    pouchText = s
                    packPrice(s, rollupsText)?.let(onPrice)
                    // The explicit Unit gives the lambda the (String) -> Unit type that
                    // onValueChange expects, instead of the Unit? produced by the safe call.
                    Unit
                }
            }
            OutlinedTextField(
                value = pouchText,
                onValueChange = onPouchChange,
                label = { Text(t("Pouch price")) },
                prefix = { Text("$") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            val onRollupsChange = remember(onPrice, cigarettesPerPack) {
                { s: String ->
                    rollupsText = s.filter(Char::isDigit).take(3)
                    packPrice(pouchText, rollupsText)?.let(onPrice)
                    Unit
                }
            }
            OutlinedTextField(
                value = rollupsText,
                onValueChange = onRollupsChange,
                label = { Text(t("Roll-ups per pouch")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The summary shows only when packPrice succeeds; toLong cuts a fractional pack size,
            // so 20.0 is shown as 20.
            packPrice(pouchText, rollupsText)?.let { price ->
                Text(
                    t("That is %1\$s for every %2\$s roll-ups", Format.money(price), L10n.count(cigarettesPerPack.toLong())),
                    color = Theme.accent,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
