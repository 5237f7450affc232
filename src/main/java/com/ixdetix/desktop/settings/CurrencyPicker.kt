/*
 * Renders a currency selector whose trigger shows the label of the current code and opens a menu
 * of currencies to pick from. Two remembered flags drive it: whether the menu is open and whether
 * the full list replaces the short one, and every opening resets to the short list. Picking an
 * item closes the menu and passes the code to onSelect. The caller owns the selected code and must
 * pass the new one back for the trigger and check mark to change. Each interaction also records a
 * tap event.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Currency
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// Currency picker dropdown. `asField` = true shows a full-width bordered
// field-style trigger; false shows an inline trigger (accent text + ▼).
// By default the menu lists the current selection plus the short list
// (USD, EUR, GBP, CAD, AUD); choosing "More currencies" swaps in the full
// Currency.common list.

private val shortList = listOf("USD", "EUR", "GBP", "CAD", "AUD")

/**
 * The trigger and every menu item call this, so both show the same label for a code.
 */
fun currencyLabel(code: String): String = Format.currencyLabel(code)

@Composable
fun CurrencyDropdown(code: String, onSelect: (String) -> Unit, asField: Boolean, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    var all by remember { mutableStateOf(false) }
    // Keyed on code and all, so the list is rebuilt when the selection changes or the list is
    // expanded. For code "JPY" the short list gives JPY, USD, EUR, GBP, CAD, AUD. For "EUR",
    // distinct drops the repeat and leaves five entries with EUR first. Codes for which
    // Currency.info returns null are dropped.
    val items = remember(code, all) {
        if (all) Currency.common else (listOf(code) + shortList).distinct().mapNotNull { Currency.info(it) }
    }
    // Records usage events for this picker under "currency".
    val tap: (String) -> Unit = remember { { id -> Stats.tap("currency", id) } }
    Box(modifier) {
        // Bordered field-style trigger, or the inline text trigger.
        val trigger = if (asField)
            // Clickable comes before padding, so the padded area also responds to taps. Both
            // triggers clear all, so the menu always reopens on the short list.
            Modifier.fillMaxWidth().border(1.dp, Theme.accent, Theme.controlShape)
                .clickable(role = Role.DropdownList) { tap("menu_open"); all = false; open = true }
                .padding(horizontal = 16.dp, vertical = 14.dp)
        else Modifier
            .clickable(role = Role.DropdownList) { tap("menu_open"); all = false; open = true }
            .padding(vertical = 4.dp)
        Row(trigger, verticalAlignment = Alignment.CenterVertically) {
            // In field mode the weight pushes the arrow to the far edge. The inline trigger keeps
            // the arrow next to the text.
            Text(currencyLabel(code), modifier = if (asField) Modifier.weight(1f) else Modifier,
                color = if (asField) Theme.textPrimary else Theme.accent,
                fontSize = if (asField) 18.sp else 16.sp,
                fontWeight = if (asField) FontWeight.Normal else FontWeight.SemiBold)
            Icon(Icons.Filled.ArrowDropDown, null, tint = Theme.accent)
        }
        // Caps the menu height so the longer Currency.common list does not grow past 420dp.
        DropdownMenu(open, { open = false }, modifier = Modifier.heightIn(max = 420.dp),
            containerColor = Theme.cardBackground) {
            // The entry matching the current code is bold and has a check mark. A click logs the
            // tap and closes the menu before onSelect runs.
            items.forEach { info ->
                DropdownMenuItem(
                    text = { Text(currencyLabel(info.code), color = Theme.textPrimary,
                        fontWeight = if (info.code == code) FontWeight.Bold else FontWeight.Normal) },
                    onClick = { tap("choose"); open = false; onSelect(info.code) },
                    trailingIcon = {
                        if (info.code == code)
                            Icon(Icons.Filled.Check, null, tint = Theme.textPrimary, modifier = Modifier.size(18.dp))
                    })
            }
            // Shown only while collapsed. Clicking sets all without closing the menu, so the items
            // are rebuilt in place with the full list.
            if (!all) DropdownMenuItem(text = { Text(t("More currencies")) },
                onClick = { tap("more_currencies"); all = true })
        }
    }
}
