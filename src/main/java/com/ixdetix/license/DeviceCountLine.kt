/*
 * Turns a devices outcome into the account section's count line. Null, or any outcome other than
 * Loaded, gives null, and a loaded list goes through the count overload.
 */
package com.ixdetix.license

import com.ixdetix.format.i18n.p

/**
 * The device count kept in the account section, as the words the subscriber reads.
 *
 * Only a loaded list gives a count: an outcome that did not load clears it rather than leaving a
 * number on screen, and an empty-but-loaded list says nothing instead of "0 devices".
 */
internal object DeviceCountLine {

    /** Null when there is nothing worth saying. */
    fun of(outcome: AccountDevicesOutcome?): String? =
        (outcome as? AccountDevicesOutcome.Loaded)?.let { of(it.devices.size) }

    /**
     * A count of zero or below gives null, so an empty list says nothing. A count of 3 is handed
     * to p with the pattern.
     */
    fun of(count: Int): String? =
        if (count <= 0) null
        else p("%1\$d devices", count)
}
