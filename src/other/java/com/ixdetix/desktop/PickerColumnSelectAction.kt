/*
 * Click action passing its stored value to the select callback.
 */
package com.ixdetix.desktop

internal class PickerColumnSelectAction(
    private val onSelect: (Any?) -> Unit,
    private val value: Any?,
) : () -> Unit {
    override fun invoke() {
        onSelect(value)
    }
}
