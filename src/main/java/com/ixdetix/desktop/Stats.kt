/*
 * The app's usage analytics. Taps and events are queued as JSON and posted in batches (sized by
 * EventBatch, stamped with GlobalEventProps) to the event endpoint, only while the user has usage
 * sharing on. The install id, install time and the few once-only flags live in Preferences.
 * Premium-feature use is counted from the tracked events on this device whether or not sharing
 * is on; it never leaves the device.
 */
package com.ixdetix.desktop

import com.ixdetix.domain.PlatformDetail
import com.ixdetix.domain.PremiumUsage
import com.ixdetix.format.CrashContext
import com.ixdetix.format.EventBatch
import com.ixdetix.format.GlobalEventProps
import com.ixdetix.format.WhatsNewFlow
import com.ixdetix.format.i18n.L10n
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object Stats {
    private val prefs by lazy { Preferences.userRoot().node("com/ixdetix/desktop/stats") }

    /** Where batches go; follows the dev server override. */
    internal var eventsUrl: String = ServerUrl.or("https://app-events.example") + "/api/event"

    /** Serialized events waiting for the next batch. */
    private val queue = ArrayList<String>()

    /** One daemon thread sends batches, every 30 s and as soon as a full batch is queued. */
    private val sender = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stats").apply { isDaemon = true } }
        .also { it.scheduleWithFixedDelay({ flush() }, 30, 30, TimeUnit.SECONDS) }

    private val startedAt = System.currentTimeMillis()
    private var tier: () -> Pair<String, Boolean> = { "Classic" to false }
    private var onboardingStartedAt: Long? = null

    /** The usage-sharing switch, on unless the user turned it off. Off drops what is queued. */
    var isEnabled: Boolean = runCatching { prefs.getBoolean("enabled", true) }.getOrDefault(true)
        set(value) {
            field = value
            runCatching { prefs.putBoolean("enabled", value) }
            if (!value) synchronized(queue) { queue.clear() }
        }

    /** A Windows copy installed from the Microsoft Store (an MSIX under WindowsApps). */
    val isMicrosoftStoreInstall: Boolean =
        DesktopOs.isWindows && (System.getProperty("jpackage.app-path") ?: "").contains("WindowsApps", ignoreCase = true)

    /** The platform name GlobalEventProps reads: the store or package a copy came from. */
    private val platformName: String = when {
        isMicrosoftStoreInstall -> "windows_store"
        DesktopOs.isWindows -> "windows"
        System.getenv("SNAP") != null -> "linux_snap"
        System.getenv("FLATPAK_ID") != null -> "linux_flatpak"
        System.getenv("APPIMAGE") != null -> "linux_appimage"
        else -> "linux"
    }

    private val appVersion: String? by lazy {
        runCatching {
            Stats::class.java.getResourceAsStream("/thelongview-version.properties")
                ?.use { Properties().apply { load(it) }.getProperty("version") }
        }.getOrNull()
    }

    /** This install's random id, made on first use and kept. */
    @Synchronized
    fun installId(): String =
        prefs.get("installId", null) ?: UUID.randomUUID().toString().also { runCatching { prefs.put("installId", it) } }

    /** When this install first ran, in epoch milliseconds. */
    @Synchronized
    fun installAtMillis(): Long =
        prefs.getLong("installAt", 0L).takeIf { it > 0 }
            ?: System.currentTimeMillis().also { runCatching { prefs.putLong("installAt", it) } }

    fun platformDetail(): PlatformDetail = when {
        isMicrosoftStoreInstall -> PlatformDetail.WINDOWS_STORE
        DesktopOs.isWindows -> PlatformDetail.WINDOWS_INSTALLER
        else -> PlatformDetail.LINUX
    }

    /** A button tap in [area]; [on] carries a switch's new state. */
    fun tap(area: String, tag: String, on: Boolean? = null) {
        track("tap", mapOf("area" to area, "button" to tag, "on" to on))
    }

    /** Queues [event] with its [props] (null values are left out) while sharing is on. */
    fun track(event: String, props: Map<String, Any?> = emptyMap()) {
        val present = props.filterValues { it != null }.mapValues { it.value!! }
        PremiumUsage.featureForEvent(event, present.mapValues { it.value.toString() })?.let { feature ->
            premiumUsage = premiumUsage.record(feature)
            runCatching { prefs.putInt("premiumUsage.${feature.name}", premiumUsage.count(feature)) }
        }
        if (!isEnabled) return
        val (tierName, premium) = runCatching { tier() }.getOrDefault("Classic" to false)
        val merged = GlobalEventProps.merge(
            present + mapOf("tier" to tierName, "premium" to premium, "app_version" to (appVersion ?: "unknown"), "lang" to L10n.language),
            GlobalEventProps.desktopDeviceClass(platformName),
            GlobalEventProps.desktopDistribution(platformName),
            GlobalEventProps.desktopInstallSource(platformName, debugBuild = appVersion == null),
        )
        val json = buildJsonObject {
            put("event", JsonPrimitive(event))
            put("distinct_id", JsonPrimitive(installId()))
            put("timestamp", JsonPrimitive(Instant.now().toString()))
            put("properties", JsonObject(merged.mapValues { jsonOf(it.value) }))
        }.toString()
        val full = synchronized(queue) { queue.add(json); queue.size >= EventBatch.MAX_EVENTS }
        if (full) sender.execute { flush() }
    }

    private fun jsonOf(value: Any): JsonElement = when (value) {
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /** Posts what is queued, one batch at a time; a batch that fails goes back to the queue. */
    internal fun flush(): Unit = synchronized(sender) {
        while (isEnabled) {
            val batch = synchronized(queue) { queue.take(EventBatch.count(queue)) }
            if (batch.isEmpty() || !post(batch.joinToString(",", "{\"batch\":[", "]}"))) return@synchronized
            synchronized(queue) { queue.subList(0, minOf(batch.size, queue.size)).clear() }
        }
    }

    private fun post(body: String): Boolean = runCatching {
        val connection = URI(eventsUrl).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        connection.disconnect()
        code in 200..299
    }.getOrDefault(false)

    /**
     * Reports an uncaught error (its cleaned context and top frames) while sharing is on, sends it
     * at once, then hands the error on to the handler that was there before.
     */
    fun installCrashReporter() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is CrashReporter) return
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(previous))
    }

    private class CrashReporter(val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            runCatching {
                track(
                    "app_crash",
                    CrashContext.props(
                        build = appVersion,
                        screen = null,
                        osBuild = System.getProperty("os.version"),
                        sinceLaunchSeconds = (System.currentTimeMillis() - startedAt) / 1000,
                        displayLang = L10n.language,
                        javaVersion = System.getProperty("java.version"),
                    ) + mapOf("error" to CrashContext.clean(error.javaClass.simpleName), "trace" to CrashContext.trace(error)),
                )
                flush()
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The tier label and Premium flag sent with every event, read when an event is made. */
    fun setTier(provider: () -> Pair<String, Boolean>) {
        tier = provider
    }

    /** Sends `first_launch` once, on the first start of a new install. */
    fun noteFirstLaunch(isFirst: Boolean) {
        if (isFirst && claim("firstLaunchNoted")) track("first_launch")
    }

    /** True only the first time it is asked, for the install's first check-in. */
    fun claimFirstCheckin(): Boolean = claim("firstCheckinClaimed")

    @Synchronized
    private fun claim(key: String): Boolean {
        if (runCatching { prefs.getBoolean(key, false) }.getOrDefault(true)) return false
        runCatching { prefs.putBoolean(key, true) }
        return true
    }

    /** Marks the start of onboarding (its first screen), for [onboardingBucket]. */
    fun beginOnboarding() {
        if (onboardingStartedAt == null) onboardingStartedAt = System.currentTimeMillis()
    }

    /** How long onboarding took, as an [durationBucket]; "unknown" when its start was not seen. */
    fun onboardingBucket(): Any =
        onboardingStartedAt?.let { durationBucket((System.currentTimeMillis() - it) / 1000) } ?: "unknown"

    /** A coarse duration bucket for [seconds], so no exact timing is sent. */
    fun durationBucket(seconds: Long): Any = when {
        seconds < 5 -> "0-5s"
        seconds < 15 -> "5-15s"
        seconds < 30 -> "15-30s"
        seconds < 60 -> "30-60s"
        seconds < 180 -> "1-3m"
        seconds < 600 -> "3-10m"
        else -> "10m+"
    }

    /** Premium features this device has opened, counted from the tracked events. */
    private var premiumUsage = PremiumUsage(
        runCatching {
            prefs.keys().filter { it.startsWith("premiumUsage.") }
                .associate { it.removePrefix("premiumUsage.") to prefs.getInt(it, 0) }
        }.getOrDefault(emptyMap()),
    )

    fun premiumUsage(): PremiumUsage = premiumUsage

    fun installLinkAppear() = track("install_link_appear")

    fun storeLinkReopen(during: String) = track("store_link_reopen", mapOf("during" to during))

    /** One What's New step; unknown actions or sources send nothing. */
    fun whatsNewFlow(action: String, source: String) {
        WhatsNewFlow.props(action, source, appVersion ?: "unknown")?.let { track(WhatsNewFlow.EVENT, it) }
    }
}
