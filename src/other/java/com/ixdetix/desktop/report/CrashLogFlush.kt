/*
 * Flushes the wrapped CrashLog whenever this object is invoked as a function.
 */
package com.ixdetix.desktop.report

import com.ixdetix.license.CrashLog

internal class CrashLogFlush(private val log: CrashLog) {
    operator fun invoke() {
        log.flush()
    }
}
