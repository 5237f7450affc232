/*
 * Renders the two legal-text blocks used during onboarding. Each one fills a translated template
 * with two marker characters and walks the result, copying plain text as it is and turning each
 * marker into a clickable link span. TermsLine keeps the chosen page in local state and shows it
 * in LegalPageDialog, reporting the close through Stats.tap. FinePrint instead hands the URL to
 * PremiumLink.open. Both report each link click through Stats.track.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Used by both composables; TermsLine's close handler also compares against this value to choose
 * the name of the closed event.
 */
val TERMS_URL = ServerUrl.or("https://app.example") + "/terms"
val PRIVACY_URL = ServerUrl.or("https://app.example") + "/privacy"

/**
 * The legal disclaimer on the setup screen. The two document names are the links, shown in
 * the secondary colour; each one opens in an in-app dialog.
 */
@Composable
fun TermsLine(modifier: Modifier = Modifier) {
    // Null when closed; when open, the title and URL of the page to show.
    var page by remember { mutableStateOf<Pair<String, String>?>(null) }
    // No-break spaces keep each document name on one line.
    val terms = t("Terms of Service").replace(' ', '\u00a0')
    val privacy = t("Privacy Policy").replace(' ', '\u00a0')
    // The document names go in as \u0001/\u0002 markers, replaced by links below.
    val sentence = t("By continuing you agree to the %1\$s and %2\$s.", "\u0001", "\u0002")
    // Underlined links in the secondary colour; clicks are handled by LinkInteractionListener
    // so the page opens in the in-app dialog.
    val linkStyle = TextLinkStyles(
        SpanStyle(
            color = Theme.textSecondary,
            textDecoration = TextDecoration.Underline,
        ),
    )
    val annotated = buildAnnotatedString {
        var rest = sentence
        while (rest.isNotEmpty()) {
            // Finds whichever marker comes first, so a translation that swaps the order of the two
            // names still links each name to its own page.
            val i = rest.indexOfFirst { it == '\u0001' || it == '\u0002' }
            if (i < 0) {
                append(rest)
                break
            }
            append(rest.substring(0, i))
            val isTerms = rest[i] == '\u0001'
            val url = if (isTerms) TERMS_URL else PRIVACY_URL
            val doc = if (isTerms) terms else privacy
            // The listener is remembered once for each marker it meets and is keyed on the names
            // and URL, so a language change rebuilds it. Setting page from it causes a
            // recomposition that shows the dialog.
            val listener = remember(isTerms, terms, privacy, url) {
                LinkInteractionListener { Stats.track(
                    if (isTerms) "terms_link_clicked" else "privacy_link_clicked", mapOf("where" to "setup_why"),
                ); page = doc to url }
            }
            withLink(LinkAnnotation.Clickable("url", linkStyle, listener)) { append(doc) }
            // This skips the one-character marker. A marker at the very end leaves rest empty,
            // which ends the while loop.
            rest = rest.substring(i + 1)
        }
    }
    Text(
        text = annotated,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
    // The dialog stays in the composition only while page is non-null. Calling close sets page
    // back to null, which removes the dialog.
    page?.let { (doc, url) ->
        // Stable across recompositions (keys on the URL, not on the open state).
        val close = remember(url) { {
            Stats.tap("setup_why", if (url == TERMS_URL) "terms_page_closed" else "privacy_page_closed"); page = null
        } }
        LegalPageDialog(doc, url, close)
    }
}

/**
 * Fine print with links to the terms and privacy pages, opened through [PremiumLink].
 * [text] is shown above the links; a blank one is dropped. [screen] is reported with
 * each link click.
 */
@Composable
fun FinePrint(text: String, screen: String, modifier: Modifier = Modifier) {
    val linkStyle = TextLinkStyles(
        SpanStyle(color = Theme.accent, textDecoration = TextDecoration.Underline),
    )
    val terms = t("Terms of Service")
    val privacy = t("Privacy Policy")
    val both = t("%1\$s and %2\$s", "\u0001", "\u0002") // -> "Terms of Service and Privacy Policy"
    val annotated = buildAnnotatedString {
        // A blank text adds nothing, not even the line break, so the links then start on the first
        // line.
        if (text.isNotBlank()) { append(text); append("\n") }
        var rest = both
        while (rest.isNotEmpty()) {
            val i = rest.indexOfFirst { it == '\u0001' || it == '\u0002' }
            if (i < 0) { append(rest); break }
            append(rest.substring(0, i))
            val isTerms = rest[i] == '\u0001'
            // The listener is keyed on screen, so each click is reported with the current screen
            // name.
            val listener = remember(isTerms, screen) {
                LinkInteractionListener {
                    Stats.track(if (isTerms) "terms_link_clicked" else "privacy_link_clicked", mapOf("where" to screen))
                    PremiumLink.open(if (isTerms) TERMS_URL else PRIVACY_URL)
                }
            }
            // These names keep their ordinary spaces, unlike in TermsLine, so a name here can wrap
            // across lines.
            withLink(LinkAnnotation.Clickable("url", linkStyle, listener)) { append(if (isTerms) terms else privacy) }
            rest = rest.substring(i + 1)
        }
    }
    // This colour applies only to the plain text. The link spans take Theme.accent from linkStyle.
    Text(annotated, modifier = modifier.fillMaxWidth(), color = Theme.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
}
