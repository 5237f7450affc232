package com.ixdetix.desktop.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.ixdetix.desktop.Theme

// Keyboard-action and focus-change handlers of the number field, and its placeholder text.

// The keyboard action commits the edit immediately.
private fun commitOnAction(
    onCommit: () -> Unit,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope, // required by the onAction contract; not needed here
) = onCommit()

// Commits when the field loses focus after having had it, then remembers the current focus.
private fun onFocusChange(
    onCommit: () -> Unit,
    wasFocusedState: MutableState<Boolean>,
    state: FocusState,
) {
    // Requiring earlier focus keeps an unfocused event that follows no focus, such as the first
    // one, from committing an edit the user never made.
    if (wasFocusedState.value && !state.isFocused) onCommit()
    // This is updated only after the check, so the check compares against the previous focus.
    wasFocusedState.value = state.isFocused
}

@Composable
private fun NumberFieldPlaceholder(placeholder: String) = Text(placeholder, color = Theme.textSecondary)
