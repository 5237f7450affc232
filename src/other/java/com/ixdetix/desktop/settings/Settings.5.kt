package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.WindowsHello
import com.ixdetix.format.i18n.L10n
import java.text.DecimalFormatSymbols

@Composable
private fun AppLockSection(appModel: AppModel) {
    // When app lock isn't allowed, the whole card is hidden, not shown disabled.
    if (!appModel.capabilities.allowsAppLock) return
    // remember keeps the platform check from running again on every recomposition.
    val available = remember { WindowsHello.isWindows() && WindowsHello.isAvailable() }
    if (!available) return

    Card {
        SettingsSwitchRow(
            title = Strings.requireAuthentication,
            description = Strings.requireAuthenticationDescription,
            checked = Settings.appLockEnabled,
            onCheckedChange = { Settings.appLockEnabled = it },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TextSizeSection() {
    Card {
        // This is seeded from Settings once per composition entry. Later changes reach it only
        // through commit.
        var scale by remember { mutableFloatStateOf(Settings.textScale) }

        fun commit(value: Float) {
            // Clamping means stepping past either bound lands on the bound. The local scale is set
            // to the same clamped value, so the A-/A+ enabled states match what was stored.
            val clamped = Settings.clampTextScale(value)
            Settings.textScale = clamped
            scale = clamped
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppButton(
                label = "A-",
                tone = AppButtonTone.SECONDARY,
                style = AppButtonStyle.COMPACT,
                enabled = Settings.canDecreaseTextScale(scale),
                onClick = { commit(scale - Settings.TEXT_SCALE_STEP) },
            ) {
                AppIcon(name = AppIconName.MINUS)
            }
            AppButton(
                label = "A+",
                tone = AppButtonTone.SECONDARY,
                style = AppButtonStyle.COMPACT,
                enabled = Settings.canIncreaseTextScale(scale),
                onClick = { commit(scale + Settings.TEXT_SCALE_STEP) },
            ) {
                AppIcon(name = AppIconName.PLUS)
            }
            AppOutlinedButton(
                label = Strings.approveAllAction,
                onClick = { commit(Settings.TEXT_SCALE_DEFAULT) },
                enabled = scale != Settings.TEXT_SCALE_DEFAULT,
                size = AppButtonSize.COMPACT,
            ) {
                AppIcon(name = AppIconName.REFRESH)
            }
        }
    }
}

/**
 * Filter applied to number fields as the user types: keeps digits and at most
 * one decimal separator (period, comma or an Arabic separator, each stored in
 * the current locale's form), and stops once the result reaches
 * [MAX_DECIMAL_LENGTH] characters.
 */
private fun decimalsOnly(raw: String): String {
    val out = StringBuilder()
    var separators = 0
    for (c in raw) {
        // Any other character, such as a sign, space or letter, is dropped. Separators after the
        // first are dropped too, so "1.2.3" becomes "1.23" in the locale's form, and empty input
        // gives "".
        when {
            c.isDigit() -> out.append(c)
            // A decimal separator in any locale (period, comma, Arabic
            // separators): store it in this locale's form, since that is
            // what the decimal field displays and parses.
            c == '.' || c == ',' || c == '\u066b' || c == '\u066c' -> if (separators == 0) {
                separators++
                out.append(DecimalFormatSymbols.getInstance(L10n.locale).decimalSeparator)
            }
        }
        // The check runs after each append, so the result never exceeds MAX_DECIMAL_LENGTH
        // characters and the rest of the input is dropped; for example, "12345678901" becomes
        // "123456789". The cap counts all characters, so a value with no separator can hold nine
        // digits.
        if (out.length >= MAX_DECIMAL_LENGTH) break
    }
    return out.toString()
}

@Composable
private fun NumberField(
    title: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
) {
    // onCommit is shared by the Done action and the focus-loss behaviour.
    // Commit only when focus actually leaves a field you were in - not at
    // composition, which would apply changes that came from anywhere else.
    var wasFocused by remember { mutableStateOf(false) }

    Column {
        Text(
            text = title,
            color = Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(placeholder) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onCommit() }),
            shape = Theme.controlShape,
            colors = Theme.outlinedFieldColors(),
            modifier = Modifier.fillMaxWidth().onFocusChanged { state ->
                if (wasFocused && !state.isFocused) onCommit()
                // This must run after the check above. Otherwise the first focus gain would see
                // wasFocused already true and could commit on a later event it shouldn't.
                wasFocused = state.isFocused
            },
        )
    }
}

private const val MAX_INTEGER_DIGITS = 4

/** "0000.0000" - includes at most one decimal separator (see decimalsOnly). */
private const val MAX_DECIMAL_LENGTH = MAX_INTEGER_DIGITS + 1 + 4
