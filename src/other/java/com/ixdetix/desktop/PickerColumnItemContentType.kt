package com.ixdetix.desktop

class PickerColumnItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at index, then asks contentType for it.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
