/*
 * Suspends the caller while the controller's send runs on the IO dispatcher.
 */
package com.ixdetix.desktop.onboarding

import com.ixdetix.license.InstallLinkController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send the entered value on the IO dispatcher, off the main thread. */
internal suspend fun installLinkSendOnIo(controller: InstallLinkController) {
    // Exceptions from send propagate to the caller.
    withContext(Dispatchers.IO) { controller.send() }
}
