package com.ixdetix.license

import com.ixdetix.format.i18n.t

/**
 * A social sign-in option. [wireName] identifies the provider; [title] is its localized button
 * label.
 */
enum class SignInProvider(val wireName: String) {
    APPLE("apple"),
    GOOGLE("google"),
    MICROSOFT("microsoft");

    /**
     * This is a getter, so `t` runs on every read rather than once when the enum initializes.
     */
    val title: String get() = when (this) {
        APPLE -> t("Sign in with Apple")
        GOOGLE -> t("Continue with Google")
        MICROSOFT -> t("Continue with Microsoft")
    }
}
