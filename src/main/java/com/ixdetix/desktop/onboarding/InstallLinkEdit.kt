/*
 * Wraps the controller as a (String) -> Unit callback, passing each text change straight to edit.
 */
package com.ixdetix.desktop.onboarding

import com.ixdetix.license.InstallLinkController

/** Edit the entered value. */
internal class InstallLinkEdit(private val controller: InstallLinkController) : (String) -> Unit {
    override fun invoke(text: String) {
        controller.edit(text)
    }
}
