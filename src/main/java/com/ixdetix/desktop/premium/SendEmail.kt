package com.ixdetix.desktop.premium

import com.ixdetix.license.InstallLinkController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [InstallLinkController.send] on [Dispatchers.IO].
 */
internal suspend fun sendEmail(controller: InstallLinkController) =
    withContext(Dispatchers.IO) { controller.send() }
