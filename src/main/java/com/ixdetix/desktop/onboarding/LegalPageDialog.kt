/*
 * Shows a hosted legal page in a desktop dialog by downloading its HTML off the UI thread and
 * reducing it to headings and paragraphs drawn in the app theme. LegalPageDialog starts the
 * download keyed on the url and hands the text to parse. parse picks the main or body region,
 * removes script, style, nav, footer and header elements, and extracts the contents of h1-h3, p
 * and li tags. decode then replaces a fixed set of entities. Two state values, blocks and failed,
 * decide whether the error, loading or content view is shown.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.rememberDialogState
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import androidx.compose.ui.unit.DpSize

/**
 * A dependency-free, low-fidelity renderer for a hosted legal page shown in a dialog.
 * We fetch the page and pull out the readable text and headings, rendering them in our own
 * theme. It doesn't need full HTML fidelity: only headings, paragraphs and list items are kept.
 */
@Composable
fun LegalPageDialog(title: String, url: String, onClose: () -> Unit) {
    // Null means the page is still loading. An empty list is never stored, because an empty result
    // sets failed instead.
    var blocks by remember { mutableStateOf<List<Block>?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on url, so a different url cancels this coroutine and starts a new fetch.
    LaunchedEffect(url) {
        failed = false
        val loaded = withContext(Dispatchers.IO) {
            // runCatching turns any URI, network or regex exception into null. The body is always
            // decoded as UTF-8, whatever charset the page declares.
            runCatching { parse(URI(url).toURL().openStream().use { it.readBytes().toString(Charsets.UTF_8) }) }.getOrNull()
        }
        // A thrown exception (null) and a page with no matching elements (an empty list) are both
        // shown as a load failure.
        if (loaded.isNullOrEmpty()) failed = true else blocks = loaded
    }

    Dialog(
        onCloseRequest = onClose,
        title = title,
        state = rememberDialogState(size = DpSize(640.dp, 720.dp)),
    ) {
        Column(Modifier.fillMaxSize().background(Theme.background)) {
            // Title bar: dismiss button + centered title.
            Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart) {
                Text(title, color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center))
                Text(t("Done"), color = Theme.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.CenterEnd).clickable { onClose() }.padding(6.dp))
            }
            // weight(1f) gives the scrolling text all the height left below the title bar.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 8.dp)) {
                when {
                    failed -> Text(t("This page could not be loaded. Check your connection and try again."),
                        color = Theme.textSecondary, fontSize = 15.sp)
                    // failed is checked first, so the loading text shows only while no result has
                    // arrived, and blocks!! in the next branch is non-null.
                    blocks == null -> Text(t("Loading..."), color = Theme.textSecondary, fontSize = 15.sp)
                    else -> blocks!!.forEach { b ->
                        if (b.heading) {
                            Spacer(Modifier.height(14.dp))
                            Text(b.text, color = Theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                        } else {
                            Text(b.text, color = Theme.textPrimary, fontSize = 15.sp, lineHeight = 22.sp)
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        }
    }
}

/** One readable piece of the page: a heading or a paragraph / list item. */
private data class Block(val heading: Boolean, val text: String)

/** Extracts readable blocks (h1-h3, p, li) from the page's <main> (or body), stripping markup. */
private fun parse(html: String): List<Block> {
    // The non-greedy match runs from the first <main> to the first </main>. If there is none it
    // falls back to the body, then to the whole document.
    val root = Regex("<main[^>]*>(.*?)</main>", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)
        ?: Regex("<body[^>]*>(.*?)</body>", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)
        ?: html
    // The \1 backreference requires the closing tag to match the opening name. Because the match
    // is non-greedy, an element ends at its first closing tag of that name.
    val cleaned = Regex("<(script|style|nav|footer|header)[^>]*>.*?</\\1>", RegexOption.DOT_MATCHES_ALL).replace(root, "")
    val out = mutableListOf<Block>()
    // For "<li>A &amp; <b>B</b></li>", group 1 is "li" and the inner text becomes "A &amp; B"
    // after tags are stripped, then "A & B" after decoding, giving a non-heading block.
    Regex("<(h[1-3]|p|li)[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).findAll(cleaned).forEach { m ->
        val text = decode(Regex("<[^>]+>").replace(m.groupValues[2], ""))
        val collapsed = text.replace(Regex("\\s+"), " ").trim()
        // Of the matched names, only h1-h3 start with "h", so only those become headings.
        if (collapsed.isNotEmpty()) out += Block(m.groupValues[1].startsWith("h"), collapsed)
    }
    return out
}

/**
 * Only these nine named or numeric entities are replaced. Any other entity stays in the text
 * literally.
 */
private fun decode(s: String): String = s
    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
    .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
    .replace("&nbsp;", " ").replace("&rsquo;", "’").replace("&lsquo;", "‘")
