/*
 * Parses a JSON walkthrough manifest into per-platform video entries and resolves the entry to
 * play for a platform and language. `parse` walks each platform's object under `videos`, builds
 * its canonical entry and any per-language entries through `toEntry`, and `toEntry` passes every
 * URL through `allowed`. `entryFor` picks a language key with `bestLanguageKey` and falls back to
 * the canonical entry when no key matches. The resulting list is immutable, so lookups share no
 * mutable state.
 */
package com.ixdetix.domain

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int

/**
 * The walkthrough video list: per-platform video and poster URLs, with optional per-language entries.
 *
 * Anything outside the contract (a foreign/http host, a path outside `/walkthrough/`, non-mp4/jpg
 * video/poster urls) is **silently skipped**, and an unparseable file yields an empty list, which makes
 * every `entryFor` null.
 */
data class WalkthroughVideoList(
    val version: Int = 0,
    /** Video and poster entry per platform. */
    val entries: Map<WalkthroughPlatform, WalkthroughVideoEntry> = emptyMap(),
    /** Per-language entries, keyed by platform then language tag. Resolution goes through
     *  [bestLanguageKey] and falls back to [entries]. */
    val languageEntries: Map<WalkthroughPlatform, Map<String, WalkthroughVideoEntry>> = emptyMap(),
) {
    /** The entry for a [platform] in the best-matching language, else its canonical entry. */
    fun entryFor(
        platform: WalkthroughPlatform,
        /** BCP-47 tag for per-language lookup (exact → region-stripped → same-base). null → canonical. */
        language: String? = null,
    ): WalkthroughVideoEntry? {
        // A platform with no per-language entries gets an empty map, so the lookup below misses
        // and falls through to the canonical entry.
        val byLanguage = languageEntries[platform] ?: emptyMap()
        // A null key from `bestLanguageKey` never matches, so a null or blank language always
        // yields `entries[platform]`.
        return byLanguage[bestLanguageKey(language, byLanguage.keys)] ?: entries[platform]
    }

    companion object {
        /** Seconds without playback progress after which playback counts as stalled. */
        const val STALL_SECONDS = 5.0

        const val ALLOWED_HOST = "dl.ixdetix.com"

        /**
         * Exactly five seconds already counts as stalled, because the comparison is inclusive.
         */
        fun hasStalled(secondsSinceProgress: Double): Boolean = secondsSinceProgress >= STALL_SECONDS

        /**
         * The language key to use for an app [language], or null. Exact BCP-47, then the region-stripped
         * base, then a same-base key (a `pt-PT` viewer still gets the `pt-BR` clips).
         */
        fun bestLanguageKey(
            language: String?,
            keys: Collection<String>,
        ): String? {
            // Normalizes the tag before matching, so "pt_PT" becomes "pt-pt"; a blank or null
            // language returns null with no lookup.
            val tag = language?.trim()?.replace('_', '-')?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
            // Matching ignores case, but the original key is returned. If two keys differ only in
            // case, the later one wins.
            val lookup = keys.associateBy { it.lowercase() }
            lookup[tag]?.let { return it }
            val base = tag.substringBefore('-')
            lookup[base]?.let { return it }
            // Sorting makes the choice deterministic among several same-base keys. For example,
            // "pt_PT" against ["pt-BR", "en"] misses the exact and base lookups and returns
            // "pt-BR".
            return keys.sorted().firstOrNull { it.lowercase().substringBefore('-') == base }
        }

        /** Lenient: anything else yields an empty list (callers fall back to local behavior). */
        fun parse(text: String): WalkthroughVideoList {
            // Malformed JSON or a non-object root gives an empty list rather than an exception.
            val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return WalkthroughVideoList()
            // A negative version is clamped to 0, and a missing or non-integer version becomes 0.
            val version = (root["version"] as? JsonPrimitive)?.let { runCatching { it.int }.getOrNull()?.coerceAtLeast(0) } ?: 0
            // Without a `videos` object, the version is kept but there are no entries.
            val videos = root["videos"] as? JsonObject ?: return WalkthroughVideoList(version)

            val entries = mutableMapOf<WalkthroughPlatform, WalkthroughVideoEntry>()
            val languageEntries = mutableMapOf<WalkthroughPlatform, Map<String, WalkthroughVideoEntry>>()
            for (platform in WalkthroughPlatform.entries) {
                val json = videos[platform.key] as? JsonObject ?: continue
                // A platform whose own video is rejected gets no canonical entry, yet its
                // `languages` below are still read.
                toEntry(json)?.let { entries[platform] = it }
                // Invalid language values are dropped one by one. If none survive, the platform is
                // left out of `languageEntries` entirely.
                json["languages"]?.let { it as? JsonObject }?.entries?.mapNotNull { (language, value) ->
                    (value as? JsonObject)?.let { toEntry(it) }?.let { language to it }
                }?.takeIf { it.isNotEmpty() }?.let { languageEntries[platform] = it.toMap() }
            }
            return WalkthroughVideoList(version, entries, languageEntries)
        }

        private fun toEntry(obj: JsonObject): WalkthroughVideoEntry? {
            val videoPrimitive = obj["video"] as? JsonPrimitive
            // The video URL is mandatory: if it is rejected, the whole entry is discarded.
            val video = allowed(videoPrimitive?.contentOrNull, ".mp4") ?: return null
            val rawPosters = obj["posters"] as? JsonArray ?: emptyList()
            val posters = rawPosters.mapNotNull { posterJson ->
                val poster = posterJson as? JsonObject ?: return@mapNotNull null
                val url = allowed((poster["url"] as? JsonPrimitive)?.contentOrNull, ".jpg") ?: return@mapNotNull null
                val width = (poster["width"] as? JsonPrimitive)?.let { runCatching { it.int }.getOrNull() } ?: return@mapNotNull null
                val height = (poster["height"] as? JsonPrimitive)?.let { runCatching { it.int }.getOrNull() } ?: return@mapNotNull null
                // Posters under 100 pixels on either side are dropped. A 120×80 poster, for
                // example, is skipped.
                if (width < 100 || height < 100) null else WalkthroughPoster(url, width, height)
            }
            // An invalid single poster only nulls that field; the entry survives.
            val posterPrimitive = obj["poster"] as? JsonPrimitive
            return WalkthroughVideoEntry(
                video,
                allowed(posterPrimitive?.contentOrNull, ".jpg"),
                posters,
            )
        }

        /** An https URL on the pinned host, under `/walkthrough/`, with a clean path of the expected
         * extension; else null so the caller skips the field / the whole entry. */
        private fun allowed(
            raw: String?,
            suffix: String,
        ): String? {
            if (raw == null) return null
            // A malformed string makes the `URI` constructor throw, which becomes null here.
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            // Opaque URIs such as "mailto:x" have no raw path and are rejected.
            val path = uri.rawPath ?: return null
            // A port of -1 means no explicit port, so even ":443" is refused. The ".." test
            // rejects any path containing two dots, not only whole ".." segments.
            val ok = uri.scheme == "https" &&
                uri.host?.lowercase() == ALLOWED_HOST &&
                uri.rawUserInfo == null &&
                uri.port == -1 &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                path.startsWith("/walkthrough/") &&
                path.endsWith(suffix) &&
                !path.contains("..")
            // The original string is returned unchanged, not a normalized form of the URI.
            return if (ok) raw else null
        }
    }
}
