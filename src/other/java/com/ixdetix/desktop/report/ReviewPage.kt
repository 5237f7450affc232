/*
 * Builds the embedded review-form URL, confines the JavaFX web view to the form's HTTPS origin,
 * and turns messages posted by the page into analytics rows. currentUrl() feeds the OS tag, app
 * version and language into url(). guard() is installed on an engine and applies itself again to
 * every popup that engine creates. handle() receives each raw page message and either calls close
 * or reports one sanitized review_flow event, then passes the allowed action to onAction.
 */
package com.ixdetix.desktop.report

import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.Stats
import com.ixdetix.format.i18n.L10n
import java.net.URI
import java.net.URLEncoder
import javafx.scene.web.WebEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The in-window Review (rating / testimonial) page. It loads the upstream review form with
 * `?embed=1`; the embedded page posts `tlv:`-prefixed JSON messages which [handle] interprets.
 */
object ReviewPage {
    private const val HOST: String = "app-site.example"

    /**
     * Desktop tag for the `?r=` source token: differs by OS. Computed from the runtime OS at call time.
     */
    val tag: String get() = if (DesktopOs.isWindows()) "app-windows" else "app-linux"

    /**
     * Build the Review page URL (`embed=1`) with the desktop `?r=` tag, the version and the app language (`?l=`).
     */
    fun url(tag: String, version: String, language: String): String =
        "https://$HOST/review?embed=1&r=${enc(tag)}&v=${enc(version)}&l=${enc(language)}"

    /** Current form URL for this build, in the current app language. */
    fun currentUrl(): String =
        url(tag, DesktopReports.appVersion, L10n.language)

    /**
     * May the Review view navigate to / open [location]? Allows blank/`about:blank` and the
     * HTTPS origin of [HOST] (with or without `www.`); every other target, including an
     * unparsable value, is rejected.
     */
    fun isAllowed(location: String?): Boolean {
        // Null, blank and about:blank are accepted before any parsing, even though they have no
        // scheme or host.
        if (location.isNullOrBlank() || location == "about:blank") return true
        // The URI constructor throws on malformed input; runCatching turns that into null, and the
        // location is refused.
        val uri = runCatching { URI(location) }.getOrNull() ?: return false
        // Scheme and host must both match exactly. Plain http, another host, a subdomain other
        // than www, or a relative location (null scheme) all return false.
        return uri.scheme == "https" && (uri.host == HOST || uri.host == "www.$HOST")
    }

    // The action vocabulary is an allowlist (anything else is dropped, never recorded).
    internal val ACTIONS = setOf(
        "shown", "sent", "failed", "closed_empty", "closed_unsent", "thanks_closed",
        "failed_closed", "star_changed", "field_focus", "send_tapped",
    )
    private val FIELDS = setOf("name", "review", "email")

    /**
     * Parse one bridge message. Two shapes are understood:
     *  - `tlv:{"t":"close"}` → drives [close].
     *  - `tlv:{"t":"event", ...}` → one `review_flow` analytics row through [track]. Unknown
     *    actions are dropped, stars are clamped to 0..5, `with_email` is coerced to yes/no and
     *    an unknown field becomes "other".
     */
    fun handle(
        message: String?,
        close: () -> Unit,
        source: String = "settings",
        onAction: (String) -> Unit = {},
        track: (String, Map<String, Any>) -> Unit = Stats::track,
    ) {
        // Null messages and messages without the tlv: prefix are ignored, with no track call and
        // no close.
        if (message == null || !message.startsWith("tlv:")) return
        val payload = message.removePrefix("tlv:")
        // A payload that is not valid JSON, or is JSON but not an object (for example tlv:[1]),
        // returns silently.
        val json = runCatching { Json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return
        // Any other t value, or a missing one, matches no branch and does nothing.
        when (str(json, "t")) {
            "close" -> close()
            "event" -> {
                // Only the allow-listed action is forwarded, never the raw string.
                val action = str(json, "action")?.takeIf { it in ACTIONS } ?: return
                // A missing or non-integer stars value becomes 0, and out-of-range values are
                // clamped: 7 becomes 5 and -2 becomes 0.
                val stars = ((json["stars"]?.jsonPrimitive?.intOrNull) ?: 0).coerceIn(0, 5)
                // Anything other than the exact string yes, including a missing key, is reported
                // as no.
                val withEmail = if (str(json, "with_email") == "yes") "yes" else "no"
                val props = mutableMapOf<String, Any>(
                    "action" to action,
                    "source" to source,
                    "stars" to stars,
                    "with_email" to withEmail,
                )
                // Only field_focus events carry a field property. A field outside name, review and
                // email, or no field at all, is reported as other.
                if (action == "field_focus") {
                    props["field"] = str(json, "field")?.takeIf { it in FIELDS } ?: "other"
                }
                // track runs before onAction, so the callback fires only for actions that passed
                // the allowlist and were recorded.
                track("review_flow", props)
                onAction(action)
            }
        }
    }

    /** Read one string field without throwing on a missing key or a non-primitive value. */
    private fun str(json: JsonObject, key: String): String? =
        runCatching { json[key]?.jsonPrimitive?.content }.getOrNull()

    /**
     * Install the navigation + popup confinement on a page [engine]: cancel any in-flight load the
     * moment the engine navigates off the allowed origin, and route every popup through [guard] too
     * so a spawned view is origin-locked as well.
     */
    internal fun guard(engine: WebEngine) {
        // Every location change is checked. Moving off the allowed origin cancels the engine's
        // current load worker rather than navigating anywhere else.
        val loc = engine.locationProperty()
        loc.addListener { _, _, location ->
            if (!isAllowed(location)) engine.loadWorker.cancel()
        }
        // Each popup gets a fresh engine with its own guard, so popups opened from popups are
        // confined the same way, recursively.
        engine.setCreatePopupHandler {
            val popup = WebEngine(); guard(popup); popup
        }
    }

    /**
     * Form-encodes each query value as UTF-8, so a space becomes + and an & or = inside a value
     * cannot split the parameters.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
