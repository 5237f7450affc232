package com.ixdetix.license

/** Résultat d'une tentative de connexion au compte. */
sealed interface AccountSignInOutcome {
    /** Session ouverte. */
    data class SignedIn(
        val sessionToken: String,
        val refreshToken: String,
        val expiresAt: String,
        val hasAccess: Boolean,
        val plan: String?,
        val email: String? = null
    ) : AccountSignInOutcome
    /** Refus serveur, avec son message. */
    data class Refused(val message: String) : AccountSignInOutcome
    /** Hors-ligne / réseau coupé. */
    data object Offline : AccountSignInOutcome
    /**
     * Kept apart from Offline so callers can tell a server fault from a lost network; unlike
     * Refused, it carries no message.
     */
    data object ServerUnavailable : AccountSignInOutcome
}
