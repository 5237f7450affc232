package com.ixdetix.desktop

/** One cell in a stat strip. */
class StatCell(
    val label: String?,
    val value: String,
    val caption: String?,
    /** When set, the cell is a tap target. */
    val onClick: (() -> Unit)? = null,
    /** Optional tag for the cell. */
    val tag: String? = null,
)
