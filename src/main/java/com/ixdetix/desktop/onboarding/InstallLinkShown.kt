/*
 * Forwards the install-link display event to the controller; callers must be in a coroutine.
 */
package com.ixdetix.desktop.onboarding

import com.ixdetix.license.InstallLinkController

/** Record that the install-link step was rendered. */
internal suspend fun installLinkShown(controller: InstallLinkController) {
    controller.shown()
}
