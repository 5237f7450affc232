/*
 * Builds the embedded review-form URL, confines the JavaFX web view to the form's HTTPS origin,
 * and turns messages posted by the page into analytics rows. currentUrl() feeds the OS tag, app
 * version and language into url(). guard() is installed on an engine and applies itself again to
 * every popup that engine creates. handle() receives each raw page message and either calls close
 * or reports one sanitized review_flow event, then passes the allowed action to onAction.
 */
package com.ixdetix.desktop.report

import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.Stats
import com.ixdetix.format.i18n.L10n
import java.net.URI
import java.net.URLEncoder
import javafx.scene.web.WebEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebView
import javax.swing.SwingUtilities

/**
 * The in-window Review (rating / testimonial) page. It loads the upstream review form with
 * `?embed=1`; the embedded page posts `tlv:`-prefixed JSON messages which [handle] interprets.
 */
object ReviewPage {
    private const val HOST: String = "app-site.example"

    /**
     * Desktop tag for the `?r=` source token: differs by OS. Computed from the runtime OS at call time.
     */
    val tag: String get() = if (DesktopOs.isWindows) "app-windows" else "app-linux"

    /**
     * Build the Review page URL (`embed=1`) with the desktop `?r=` tag, the version and the app language (`?l=`).
     */
    fun url(tag: String, version: String, language: String): String =
        "${ServerUrl.or("https://$HOST")}/review?embed=1&r=${enc(tag)}&v=${enc(version)}&l=${enc(language)}"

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
        // The page's own origin when the server override points it elsewhere.
        if (location.startsWith(ServerUrl.or("https://$HOST") + "/")) return true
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

/*
 * Shows a desktop dialog that embeds a JavaFX WebView in Compose through a Swing JFXPanel, and
 * records its outcomes with Stats.track under "review_flow". ReviewPageHost composes the dialog
 * only while ReviewPageRequest has a pending request. The WebView is built on the JavaFX thread.
 * Page alerts go to ReviewPage.handle, while load failures and setup exceptions return to the
 * Swing thread to switch the dialog into an error view. When the web content leaves composition,
 * unloadWebPanel unloads the page and detaches the scene on the JavaFX thread.
 */
/**
 * Compose-Host fuer die Review-Seite; zeigt den Dialog, solange eine Anfrage offen ist.
 */
@Composable
fun ReviewPageHost() {
    // The dialog stays composed only while isPending() is true, and closing calls clear() to end
    // the request.
    if (ReviewPageRequest.isPending) {
        val source = ReviewPageRequest.source
        ReviewPageDialog(
            source = source,
            onClose = { ReviewPageRequest.clear() }
        )
    }
}

@Composable
fun ReviewPageDialog(
    source: String = "settings",
    onClose: () -> Unit,
    onAction: (String) -> Unit = {}
) {
    // When failed is true, the error view replaces the WebView. reportedFailure is kept separately
    // so that a load failure and a setup exception together still send only one "failed" event.
    var failed by remember { mutableStateOf(false) }
    var reportedFailure by remember { mutableStateOf(false) }
    val dialogState = rememberDialogState(size = DpSize(520.dp, 800.dp))
    
    // Remembered per source and onClose so the window gets a stable close handler, which records
    // "window_dismissed" with zero stars before closing.
    val dismiss = remember(source, onClose) {
        {
            Stats.track("review_flow", mapOf("action" to "window_dismissed", "source" to source, "stars" to 0, "with_email" to "no"))
            onClose()
        }
    }
    
    // Fehlerzustand setzen; der Fehler wird nur einmal gemeldet
    fun fail() {
        failed = true
        if (!reportedFailure) {
            reportedFailure = true
            Stats.track("review_flow", mapOf("action" to "failed", "source" to source, "stars" to 0, "with_email" to "no"))
        }
    }

    DialogWindow(
        onCloseRequest = dismiss,
        state = dialogState,
        title = "",
        resizable = true
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Theme.background)
        ) {
            // Setting failed removes the WebView branch from composition, which runs the
            // DisposableEffect cleanup below.
            if (failed) {
                // The corner ✕ and the Close button both record "failed_closed" and then close.
                // The ✕ also calls Stats.tap itself, while the button passes a statsKey.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                        .size(36.dp)
                        .clickable { Stats.tap("review", "review_close"); 
                            Stats.track("review_flow", mapOf("action" to "failed_closed", "source" to source, "stars" to 0, "with_email" to "no"))
                            onClose() 
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text("✕", color = Theme.textSecondary, fontSize = 18.sp)
                }
                
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = t("Message not sent. Please try again in a minute."),
                        color = Theme.textPrimary,
                        fontSize = 16.sp,
                        modifier = Modifier.fillMaxSize().weight(1f).padding(bottom = 24.dp),
                        textAlign = TextAlign.Center
                    )
                    PrimaryButton(
                        text = t("Close"),
                        onClick = {
                            Stats.track("review_flow", mapOf("action" to "failed_closed", "source" to source, "stars" to 0, "with_email" to "no"))
                            onClose()
                        },
                        tag = "review_close"
                    )
                }
            } else {
                // remember has no keys, so the panel and the source and onAction it captures come
                // from the first composition of this branch. JavaFX nodes must be created on the
                // JavaFX thread, so setup is queued with runLater.
                val panel = remember {
                    JFXPanel().also { p ->
                        Platform.runLater {
                            try {
                                // Keeps the JavaFX runtime alive after its last scene goes away,
                                // so a later dialog can build a new panel.
                                Platform.setImplicitExit(false)
                                val wv = WebView()
                                val engine = wv.engine
                                
                                ReviewPage.guard(engine)
                                // JavaScript alert() text arrives in event.data. The close
                                // callback is posted to the Swing thread because it changes
                                // Compose state.
                                engine.setOnAlert { event ->
                                    ReviewPage.handle(
                                        message = event.data,
                                        close = {
                                            SwingUtilities.invokeLater { onClose() }
                                        },
                                        source = source,
                                        onAction = onAction
                                    )
                                }
                                
                                // Only the FAILED load state is handled; all other states are
                                // ignored.
                                engine.loadWorker.stateProperty().addListener { _, _, state ->
                                    if (state == Worker.State.FAILED) {
                                        SwingUtilities.invokeLater { fail() }
                                    }
                                }
                                
                                p.scene = Scene(wv)
                                engine.load(ReviewPage.currentUrl())
                            } catch (e: Throwable) {
                                // Any exception during setup also shows the error view. fail()
                                // still reports it only once.
                                SwingUtilities.invokeLater { fail() }
                            }
                        }
                    }
                }
                
                // The Unit key means the cleanup runs only when this branch leaves composition,
                // not on recomposition.
                DisposableEffect(Unit) {
                    onDispose {
                        // The engine belongs to the JavaFX thread, so the teardown is queued
                        // there.
                        Platform.runLater { unloadWebPanel(panel) }
                    }
                }
                
                // The window's Skia canvas is a native (heavyweight) window that covers a plain
                // Swing panel, so the JFXPanel is held in an AWT Panel, which gets its own.
                SwingPanel(
                    factory = { java.awt.Panel(java.awt.BorderLayout()).apply { add(panel) } },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Loads null to stop the page, then clears the scene. The engine call expects the JavaFX thread.
 * Errors during the unload are swallowed so that the scene is always detached.
 */
internal fun unloadWebPanel(panel: JFXPanel) {
    try {
        // If setup failed before a scene was set, or the root is not a WebView, this yields null
        // and only the scene is cleared.
        val wv = panel.scene?.root as? WebView
        wv?.engine?.load(null)
    } catch (e: Throwable) {}
    panel.scene = null
}
