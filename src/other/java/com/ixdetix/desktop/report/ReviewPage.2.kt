/*
 * Shows a desktop dialog that embeds a JavaFX WebView in Compose through a Swing JFXPanel, and
 * records its outcomes with Stats.track under "review_flow". ReviewPageHost composes the dialog
 * only while ReviewPageRequest has a pending request. The WebView is built on the JavaFX thread.
 * Page alerts go to ReviewPage.handle, while load failures and setup exceptions return to the
 * Swing thread to switch the dialog into an error view. When the web content leaves composition,
 * jfx unloads the page and detaches the scene on the JavaFX thread.
 */
package com.ixdetix.desktop.report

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
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebView
import javax.swing.SwingUtilities

/**
 * Compose-Host fuer die Review-Seite; zeigt den Dialog, solange eine Anfrage offen ist.
 */
@Composable
fun ReviewPageHost() {
    // The dialog stays composed only while isPending() is true, and closing calls clear() to end
    // the request.
    if (ReviewPageRequest.isPending()) {
        val source = ReviewPageRequest.source
        ReviewPageDialog(
            source = source,
            onClose = { ReviewPageRequest.clear() }
        )
    }
}

@Composable
fun ReviewPageDialog(
    source: String? = "settings",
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
                        statsKey = "review_close"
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
                                        onCloseReview = {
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
                        Platform.runLater { jfx(panel) }
                    }
                }
                
                SwingPanel(
                    factory = { panel },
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
internal fun jfx(panel: JFXPanel) {
    try {
        // If setup failed before a scene was set, or the root is not a WebView, this yields null
        // and only the scene is cleared.
        val wv = panel.scene?.root as? WebView
        wv?.engine?.load(null)
    } catch (e: Throwable) {}
    panel.scene = null
}
