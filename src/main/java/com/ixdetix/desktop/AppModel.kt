/*
 * Holds the desktop app's state as Compose observable properties, loads it from
 * DesktopAppStateStore when constructed, and sends every user change down one mutate-then-persist
 * path. Ledger edits go through mutateLedger, which builds a fresh SmokingLedger over the tracking
 * history and publishes it; persist then saves a PersistedState, re-checks graduation, marks the
 * sync store changed and schedules a debounced sync. Entitlement has two sources, the stored tier
 * and the license manager's Premium flag, which effectiveTier merges and capabilities turns into
 * gates for quit plans, money figures, widgets and sync. Small flags for trial notices, setup
 * cards and offers live in a Java Preferences node. The init blocks run in declaration order: load
 * state, re-check graduation, then a first sync.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.premium.ClaimedSession
import com.ixdetix.desktop.reminder.MilestoneFollowUpStore
import com.ixdetix.desktop.sync.DesktopSyncPreferences
import com.ixdetix.desktop.sync.DesktopSyncSecretStore
import com.ixdetix.desktop.today.CountedName
import com.ixdetix.domain.CigaretteEntry
import com.ixdetix.domain.CigaretteSource
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.DailyCheckIn
import com.ixdetix.domain.DailyLog
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.DayStartMode
import com.ixdetix.domain.EntitlementCapabilities
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.FinishSetupItem
import com.ixdetix.domain.Forecast
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.GraduationPolicy
import com.ixdetix.domain.Habit
import com.ixdetix.domain.LedgerCsv
import com.ixdetix.domain.LifeTables
import com.ixdetix.domain.Milestone
import com.ixdetix.domain.MilestoneEvaluator
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.domain.OfferHistory
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.domain.PremiumUsage
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.domain.QuitPlan
import com.ixdetix.domain.ReverseTrial
import com.ixdetix.domain.SmokerProfile
import com.ixdetix.domain.SmokingLedger
import com.ixdetix.domain.SmokingModel
import com.ixdetix.domain.SyncSecret
import com.ixdetix.domain.TermsAccountState
import com.ixdetix.domain.TermsLicenseState
import com.ixdetix.domain.UpgradePromptPolicy
import com.ixdetix.domain.UsageCounts
import com.ixdetix.domain.UserSettings
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.MilestoneFollowUp
import com.ixdetix.format.PlanLines
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.HttpLicenseSessionTransport
import com.ixdetix.license.LicenseManager
import com.ixdetix.license.LicenseSessionTransport
import com.ixdetix.license.LicenseStoring
import com.ixdetix.persistence.PersistedState
import com.ixdetix.sync.AppStateSyncStore
import com.ixdetix.sync.HttpSyncTransport
import com.ixdetix.sync.LocalAppState
import com.ixdetix.sync.PhotoUpdate
import com.ixdetix.sync.SyncBookkeeping
import com.ixdetix.sync.SyncCredentials
import com.ixdetix.sync.SyncCredentialsResult
import com.ixdetix.sync.SyncEngine
import com.ixdetix.sync.SyncOutcome
import com.ixdetix.sync.SyncStatus
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

/**
 * Shared app state. The Compose-backed properties drive recomposition, and
 * every mutation persists through [DesktopAppStateStore].
 */
class AppModel(
    private val store: DesktopAppStateStore = DesktopAppStateStore(),
    private val licenseTransport: LicenseSessionTransport = HttpLicenseSessionTransport(ServerUrl.current),
    licenseStore: LicenseStoring = DesktopLicenseStore(),
) {
    /**
     * Background scope for license refreshes and sync passes; the SupervisorJob keeps one failed
     * child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Null until onboarding completes; isOnboarded and most derived figures return early or fall
     * back to defaults while it is null.
     */
    var profile by mutableStateOf<SmokerProfile?>(null)
        private set

    /**
     * Replaced with a new object by mutateLedger and restoreDay rather than changed in place, so
     * each edit is a new state value that Compose observes.
     */
    var ledger by mutableStateOf(SmokingLedger())
        private set

    /**
     * Local edits go through updateSettings, which rebuilds the value through the UserSettings
     * constructor and keeps Format.currencyCode in step with it.
     */
    var settings by mutableStateOf(UserSettings())
        private set

    /**
     * Raw bytes of the user's chosen photo; null falls back to the bundled default in
     * shownPhotoBytes.
     */
    var photoBytes by mutableStateOf<ByteArray?>(null)
        private set

    // The user's own photo when set, otherwise the bundled default.
    val shownPhotoBytes: ByteArray?
        get() = photoBytes ?: DefaultReasonPhoto.bytes

    /**
     * First day of tracking, set to the operational today at onboarding; historyDays, savings and
     * avoided counts all start from it.
     */
    var trackingStartDay by mutableStateOf<DayKey?>(null)
        private set

    /**
     * Kept and persisted even while capabilities hide it; visibleQuitPlan exposes it only when
     * allowsQuitPlan holds.
     */
    var quitPlan by mutableStateOf<QuitPlan?>(null)
        private set

    /**
     * Null means no caption; updateReasonCaption trims the text, maps blank to null and caps the
     * length.
     */
    var reasonCaption by mutableStateOf<String?>(null)
        private set

    /**
     * Characters kept by updateReasonCaption; a 100-character reason keeps its first 80.
     */
    private val reasonCaptionMaxLength = 80

    /**
     * Tier stored on this device, loaded in init and changed through applyPurchasedTier or
     * updateEntitlementTier.
     */
    var entitlementTier by mutableStateOf(EntitlementTier.FREE)
        private set

    // Premium as reported by the license service, alongside the locally stored tier.
    var licensePremium by mutableStateOf(false)
        private set

    // A quit plan chosen without the capability to build it; built once Premium arrives.
    var pendingQuitPlanDays by mutableStateOf<Int?>(null)
        private set

    /**
     * The onPremiumChanged callback mirrors the license answer into licensePremium and, when it
     * turns true, builds any quit plan held back for lack of the capability.
     */
    private val licenses: LicenseManager =
        LicenseManager(
            transport = licenseTransport,
            store = licenseStore,
            onPremiumChanged = { premium ->
                licensePremium = premium
                if (premium) resolvePendingQuitPlan()
            },
        )

    /**
     * Lazy, so it is built on first use after construction; its three lambdas are read on each
     * call, so they report the license and account state of that moment. Premium takes precedence
     * over an active trial when picking the license state.
     */
    val termsAcceptance: TermsAcceptanceStore by lazy {
        TermsAcceptanceStore.forApp(
            {
                when {
                    isPremium -> TermsLicenseState.PREMIUM
                    isTrialActive -> TermsLicenseState.TRIAL
                    else -> TermsLicenseState.FREE
                }
            },
            { if (licenses.isSignedIn) TermsAccountState.SIGNED_IN else TermsAccountState.SIGNED_OUT },
            { currentSessionToken() },
        )
    }

    /**
     * Lazy, with a token supplier that asks the license manager for the current session token on
     * each use.
     */
    val usageReporter: UsageReporter by lazy {
        UsageReporter.forApp { currentSessionToken() }
    }

    /**
     * Sends a stored terms acceptance that has not gone out yet; failures are ignored.
     */
    suspend fun sendPendingTerms() {
        runCatching { termsAcceptance.sendPending() }
    }

    /**
     * Reports the usage counts when a report is due; failures are ignored.
     */
    suspend fun sendUsageCounts(counts: UsageCounts) {
        runCatching { usageReporter.sendIfDue(counts) }
    }

    /**
     * Records the acceptance of the terms at the end of setup; failures are ignored.
     */
    suspend fun acceptTerms() {
        runCatching { termsAcceptance.accept() }
    }

    init {
        // Wires the shared ClaimedSession hook to this model: a non-blank email is remembered
        // first, then the session is adopted, and access upgrades the stored tier to Premium.
        ClaimedSession.adopt = { signedIn ->
            signedIn.email?.takeIf { it.isNotBlank() }?.let { rememberLinkedAccount(it) }
            adoptAccountSession(signedIn)
            if (signedIn.hasAccess) applyPurchasedTier(EntitlementTier.PREMIUM)
        }
        // Device fingerprint comes from the license store passed to the constructor.
        ClaimedSession.fingerprint = ::deviceFingerprint
        // The bearer is read on each call, so it follows sign-in and sign-out.
        ClaimedSession.bearer = { currentSessionToken() }
    }

    /**
     * Bookkeeping kept in the sync preferences; init stamps it for an onboarded user.
     */
    private val syncBookkeeping = SyncBookkeeping(DesktopSyncPreferences())

    /**
     * The sync store reads local state through the lambda below and writes merged results back
     * through applyMergedState.
     */
    private val syncStore =
        AppStateSyncStore(
            syncBookkeeping,
            {
                // Builds the same PersistedState that persist saves, plus the graduation flag and
                // photo bytes, so sync compares exactly what is stored locally.
                LocalAppState(
                    PersistedState(
                        profile = profile,
                        ledger = ledger,
                        settings = settings,
                        trackingStartDay = trackingStartDay,
                        quitPlan = quitPlan,
                        reasonCaption = reasonCaption,
                        profileName = ProfileNameRules.normalized(ProfileName.get()).ifEmpty { null },
                        profileNameUpdatedAt = ProfileName.updatedAt(),
                    ),
                    hasGraduated,
                    photoBytes,
                )
            },
            ::applyMergedState,
        )

    /**
     * Holds the sync secret; recoveryCode and useRecoveryCode read and write it.
     */
    private val syncSecrets = DesktopSyncSecretStore()

    /**
     * The engine pulls credentials each pass, so a sign-in or sign-out takes effect on the next
     * sync.
     */
    private val syncEngine =
        SyncEngine(
            transport = HttpSyncTransport(ServerUrl.current),
            store = syncStore,
            secrets = syncSecrets,
            // The sync bearer is the stored session token; no token means no credentials.
            credentials = {
                when {
                    // NoLicense when signed out; Available with the session token when one exists;
                    // Unavailable when signed in but no token comes back.
                    !licenses.isSignedIn -> SyncCredentialsResult.NoLicense
                    else ->
                        licenses.currentSessionToken()?.let {
                            SyncCredentialsResult.Available(
                                SyncCredentials(it),
                            )
                        } ?: SyncCredentialsResult.Unavailable
                }
            },
        )

    /**
     * Idle, Syncing or Trouble; syncNow uses Syncing as its overlap guard.
     */
    var syncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle)
        private set

    /**
     * Set only when a pass completes; failed passes leave the previous time in place.
     */
    var lastSyncedAt by mutableStateOf<Instant?>(null)
        private set

    /**
     * The pending debounced sync; each scheduleSync call cancels and replaces it.
     */
    private var scheduledSync: Job? = null

    /**
     * Property initialisers and init blocks run top to bottom, so this block sees the license
     * manager and sync objects above but not the graduation and display fields declared below it.
     */
    init {
        Stats.installCrashReporter()
        // The tier label is computed on each read: Premium first, then Trial, otherwise Classic,
        // paired with the Premium flag.
        Stats.setTier {
            (if (isPremium) "Premium" else if (isTrialActive) "Trial" else "Classic") to isPremium
        }
        // The loaded state is copied field by field into the Compose properties below.
        val loaded = store.loadState()
        // True only when no profile was saved, meaning onboarding has not happened on this device.
        Stats.noteFirstLaunch(loaded.profile == null)
        profile = loaded.profile
        ledger = loaded.ledger
        settings = loaded.settings
        // Must follow the settings assignment, because currencyCode resolves from settings.
        Format.currencyCode = currencyCode
        trackingStartDay = loaded.trackingStartDay
        quitPlan = loaded.quitPlan
        reasonCaption = loaded.reasonCaption
        // The update time travels with the name so sync can compare names between devices.
        ProfileName.adopt(loaded.profileName, loaded.profileNameUpdatedAt)
        photoBytes = store.loadPhotoBytes()
        // Only an onboarded user gets a bookkeeping stamp; stampIfUnset keeps an existing one.
        if (profile != null) {
            syncBookkeeping.stampIfUnset(Instant.now())
        }
        // The stored tier and the license manager's cached Premium flag are both read before the
        // refresh starts.
        entitlementTier = store.loadEntitlementTier()
        licensePremium = licenses.isPremium
        // The refresh runs off the construction thread; a change in Premium arrives through the
        // onPremiumChanged callback.
        scope.launch { licenses.refreshEntitlement() }
    }

    /**
     * Declared after the init block that calls loadState, so it reflects that load.
     */
    val savedDataWasUnreadable: Boolean = store.lastLoadWasUnreadable

    /**
     * Graduation flag read from disk; recordGraduation writes it back together with
     * graduationSeen.
     */
    private var graduated by mutableStateOf(store.loadGraduation())

    /**
     * The same store the license manager uses, kept as a property so deviceFingerprint can reach
     * it after construction.
     */
    private val accountStore: LicenseStoring = licenseStore

    /**
     * Saved by rememberLinkedAccount and cleared by signOutOfAccount.
     */
    var linkedAccountEmail by mutableStateOf(store.loadLinkedAccountEmail())
        private set

    // Whether the one-time graduation announcement has been shown.
    private var graduationSeen by mutableStateOf(store.loadGraduationSeen())

    /**
     * Needs graduated and graduationSeen initialised, because recordGraduation reads both, so it
     * sits after their declarations; it re-checks the stored flag against the ledger loaded above.
     */
    init {
        refreshGraduation()
    }

    /**
     * The user's request, persisted; showsMiniWindow also needs the widgets capability, so the
     * window returns if that capability comes back.
     */
    private var miniWindowRequested by mutableStateOf(store.loadMiniWindowVisible())

    /**
     * The raw stored choice; effectiveTrayIconStyle decides what actually shows.
     */
    var trayIconStyle by mutableStateOf(store.loadTrayIconStyle())
        private set

    // Bumped to ask the main window to bring Today to the front.
    var todayRequestToken by mutableStateOf(0)
        private set

    // Reverse-trial start (epoch seconds) and the two notice watermarks.
    private var trialStartedAt by mutableStateOf(
        displayPrefs().getDouble("trial.startedAt", Double.NaN).takeIf { !it.isNaN() },
    )
    /**
     * Set once the ends-today notice has been shown, so it is not shown again.
     */
    private var trialEndsTodayShown by mutableStateOf(displayPrefs().getBoolean("trial.endsTodayShown", false))
    /**
     * Set once the ended notice has been shown; markTrialNoticeShown also sets the ends-today flag
     * then.
     */
    private var trialEndedShown by mutableStateOf(displayPrefs().getBoolean("trial.endedShown", false))

    /**
     * Raised by noteCoreAction when the policy says the ask is due; presentPendingUpgradePrompt
     * clears it and opens the paywall.
     */
    var isUpgradePromptPending by mutableStateOf(false)
        private set

    /**
     * Raised by beginFinishSetup; the card shows only while items also remain.
     */
    var isFinishSetupDue by mutableStateOf(displayPrefs().getBoolean("setup.finishCardDue", false))
        private set

    // Persisted as comma-separated item names; unknown names are dropped on read.
    var finishSetupDone by mutableStateOf<Set<FinishSetupItem>>(
        displayPrefs().get("setup.finishDone", "").split(",").mapNotNull { n ->
            FinishSetupItem.entries.firstOrNull { it.name == n }
        }.toSet(),
    )
        private set

    /**
     * Raised together with the finish-setup card and cleared by dismissFirstDayCard.
     */
    var isFirstDayCardDue by mutableStateOf(displayPrefs().getBoolean("setup.firstDayCardDue", false))
        private set

    /**
     * Milestones reached by the latest logToday call, kept until clearLastMilestones.
     */
    var lastMilestones by mutableStateOf<List<Milestone>>(emptyList())
        private set

    /**
     * Paywall visibility; requestUpgrade sets it and dismissUpgradePrompt clears it.
     */
    var showUpgradePrompt by mutableStateOf(false)
        private set

    /**
     * Last source passed to requestUpgrade, used for reporting.
     */
    var upgradeSource by mutableStateOf("locked_feature")

    /**
     * Set only for the locked_feature source; other sources clear it.
     */
    var upgradeFeature by mutableStateOf<PremiumFeature?>(null)
        private set

    /**
     * A plain field rather than Compose state; openFromMilestoneFollowUp consumes it once.
     */
    var milestoneFollowUpArmed: Boolean = false

    // When the paywall appeared, for the dismissed event's time bucket.
    private var paywallOpenedAt: Long? = null

    /**
     * Opened by openSync when allowed.
     */
    var showSyncSetup by mutableStateOf(false)

    /**
     * Set when requestUpgrade shows the one-time offer instead of the paywall.
     */
    var isShowingExistingOffer by mutableStateOf(false)

    /**
     * The last step of construction, when everything syncNow reads has been initialised; it does
     * nothing unless sync is allowed.
     */
    init {
        syncNow()
    }

    /**
     * A new calculator on each read, so a change of life-table region applies to the next
     * forecast.
     */
    private val calculator: ForecastCalculator
        get() = ForecastCalculator(lifeTableChoice().table)

    /**
     * Counts derived from the current ledger on each call.
     */
    fun usageCounts(): UsageCounts = UsageCounts.make(ledger)

    fun adoptAccountSession(signedIn: AccountSignInOutcome.SignedIn) {
        // An expiry that does not parse as an ISO instant returns here, before anything is adopted
        // or sent.
        val expiresAt = runCatching { Instant.parse(signedIn.expiresAt) }.getOrNull() ?: return
        // Access maps to status "active", otherwise "none"; the plan is passed through unchanged.
        licenses.adoptAccountSession(
            signedIn.sessionToken,
            signedIn.refreshToken,
            expiresAt,
            if (signedIn.hasAccess) "active" else "none",
            signedIn.hasAccess,
            signedIn.plan,
        )
        // Pending terms acceptances are sent on an IO coroutine; runCatching discards any failure.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { termsAcceptance.sendPending() }
        }
        // Counts are taken on the calling thread, so the report reflects the ledger at sign-in.
        val counts = usageCounts()
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { usageReporter.sendAfterSignIn(counts) }
        }
    }

    /**
     * Read live from the license manager.
     */
    val isSignedIn: Boolean
        get() = licenses.isSignedIn

    /**
     * Suspends while the license manager produces a token; null when there is none.
     */
    suspend fun currentSessionToken(): String? = licenses.currentSessionToken()

    /**
     * Null when no sync secret is saved; otherwise the secret rendered as a recovery code.
     */
    fun recoveryCode(): String? = syncSecrets.secret()?.let { SyncSecret.recoveryCode(it) }

    fun useRecoveryCode(typed: String): Boolean {
        // A code that does not parse returns false and leaves the saved secret untouched.
        val secret = SyncSecret.secretFromRecoveryCode(typed) ?: return false
        // The new secret is saved before syncing, so the next pass uses it; true is returned even
        // when syncNow skips because sync is not allowed.
        syncSecrets.save(secret)
        syncNow()
        return true
    }

    // Sync runs with cross-device capability, or for a signed-in account that has ever subscribed.
    private val maySync: Boolean get() =
        capabilities.allowsCrossDeviceSync ||
            (licenses.isSignedIn && licenses.everSubscribed)

    /** Schedule a sync a moment from now, coalescing a burst of changes into
     * one upload. */
    fun scheduleSync() {
        // Returns without queuing a job when sync is not allowed.
        if (!maySync) return
        // Debounce: three edits within two seconds leave one job, which fires two seconds after
        // the last edit.
        scheduledSync?.cancel()
        scheduledSync =
            scope.launch {
                // Cancellable, so a newer scheduleSync call stops this one before it syncs.
                delay(2000)
                syncNow()
            }
    }

    /** Sync now; guards against overlapping passes. */
    fun syncNow() {
        // Skips when sync is not allowed or a pass is already running; the status leaves Syncing
        // only when the engine returns.
        synchronized(this) {
            if (!maySync || syncStatus == SyncStatus.Syncing) return
            syncStatus = SyncStatus.Syncing
        }
        scope.launch {
            // Completed records its time and returns to Idle; every other outcome is kept in
            // Trouble so the UI can show it.
            when (val outcome = syncEngine.sync()) {
                is SyncOutcome.Completed -> {
                    lastSyncedAt = outcome.at
                    syncStatus = SyncStatus.Idle
                }
                else -> syncStatus = SyncStatus.Trouble(outcome)
            }
        }
    }

    /** Apply a merged state pulled from another device. Unchanged leaves the
     * photo as it is; Cleared and Replaced write it. */
    internal fun applyMergedState(
        merged: PersistedState,
        mergedHasGraduated: Boolean,
        photo: PhotoUpdate,
    ) {
        // Merged values overwrite the local ones directly, without going through the update
        // methods.
        profile = merged.profile
        ledger = merged.ledger
        settings = merged.settings
        Format.currencyCode = currencyCode
        trackingStartDay = merged.trackingStartDay
        quitPlan = merged.quitPlan
        reasonCaption = merged.reasonCaption
        ProfileName.adopt(merged.profileName, merged.profileNameUpdatedAt)
        // Unchanged leaves memory and disk as they are; Cleared and Replaced update both.
        when (photo) {
            PhotoUpdate.Unchanged -> Unit
            PhotoUpdate.Cleared ->
                run {
                    photoBytes = null
                    store.savePhoto(null)
                }
            is PhotoUpdate.Replaced ->
                run {
                    photoBytes = photo.bytes
                    store.savePhoto(photo.bytes)
                }
        }
        // A merge can only set graduation, never clear it.
        if (mergedHasGraduated) recordGraduation(true)
        // persist also marks the state changed and schedules another sync.
        persist()
    }

    /**
     * True once a profile exists.
     */
    val isOnboarded: Boolean
        get() = profile != null

    /**
     * Delegates to the license store the model was built with.
     */
    fun deviceFingerprint(): String = accountStore.deviceFingerprint()

    /**
     * Tracks a sign-in event on every call, then saves the email.
     */
    fun rememberLinkedAccount(email: String) {
        Stats.track("sign_in_completed")
        linkedAccountEmail = email
        store.saveLinkedAccountEmail(email)
    }

    /**
     * Deactivates the license and forgets the email; the stored entitlement tier is left as it is.
     */
    fun signOutOfAccount() {
        licenses.deactivate()
        linkedAccountEmail = null
        store.clearLinkedAccountEmail()
    }

    /**
     * A repeat of the current tier returns early, so nothing is saved twice and a pending plan is
     * not resolved again.
     */
    fun applyPurchasedTier(tier: EntitlementTier) {
        if (entitlementTier == tier) return
        entitlementTier = tier
        store.saveEntitlementTier(tier)
        // Premium builds any quit plan that was chosen without the capability.
        if (tier == EntitlementTier.PREMIUM) resolvePendingQuitPlan()
    }

    /**
     * Read-only view of the persisted graduation flag.
     */
    val hasGraduated: Boolean
        get() = graduated

    /**
     * Saves only on a change, together with the current seen flag.
     */
    private fun recordGraduation(value: Boolean) {
        if (graduated == value) return
        graduated = value
        store.saveGraduation(value, graduationSeen)
    }

    /**
     * True once graduation is recorded and the announcement has not yet been marked seen.
     */
    val shouldAnnounceGraduation: Boolean
        get() = graduated && !graduationSeen

    /**
     * Saves once; later calls return early.
     */
    fun markGraduationAnnounced() {
        if (graduationSeen) return
        graduationSeen = true
        store.saveGraduation(graduated, true)
    }

    // Re-evaluate graduation from the current ledger rather than trusting the stored flag alone.
    private fun refreshGraduation() {
        // Feeds the current flag and smoke-free day count to GraduationPolicy.updated and records
        // its answer.
        recordGraduation(GraduationPolicy.updated(hasGraduated, totalSmokeFreeDays))
    }

    /**
     * Ignored unless the policy allows self-declaring at the current smoke-free day count.
     */
    fun declareGraduated() {
        if (!GraduationPolicy.canSelfDeclare(totalSmokeFreeDays)) return
        recordGraduation(true)
    }

    /** Premium from either the locally stored tier or the license service. */
    val effectiveTier: EntitlementTier
        get() = if (licensePremium) EntitlementTier.PREMIUM else entitlementTier

    /**
     * Recomputed on each read from the effective tier, graduation and trial state.
     */
    val capabilities: EntitlementCapabilities
        get() = EntitlementCapabilities.capabilities(
            effectiveTier, hasGraduated, isTrialActive)

    /**
     * Premium from either source, via effectiveTier.
     */
    val isPremium: Boolean
        get() = effectiveTier == EntitlementTier.PREMIUM

    /**
     * Needs both the user's request and the widgets capability.
     */
    val showsMiniWindow: Boolean
        get() = miniWindowRequested && capabilities.allowsWidgets

    /**
     * Stored as given, even a style the current capabilities will not show.
     */
    fun chooseTrayIconStyle(style: String) {
        trayIconStyle = style
        store.saveTrayIconStyle(style)
    }

    // The plain tray glyph needs the widgets capability; otherwise the app icon shows.
    val effectiveTrayIconStyle: String
        get() = if (capabilities.allowsWidgets && trayIconStyle == "plain") "plain" else "app"

    /**
     * An unlogged day starts from 0, not from effectiveTodayCigarettes: with 3 logged, adding 1
     * logs 4; with nothing logged, adding 1 logs 1.
     */
    fun addToToday(cigarettes: Double) {
        val current = if (hasLoggedToday) effectiveTodayCigarettes() else 0.0
        logToday(current + cigarettes, via = "menu_bar")
    }

    /**
     * Saves only on a change.
     */
    fun setMiniWindowVisible(isVisible: Boolean) {
        if (miniWindowRequested == isVisible) return
        miniWindowRequested = isVisible
        store.saveMiniWindowVisible(isVisible)
    }

    /**
     * Each increment is a new value that observers can react to, even if the screen was already
     * shown.
     */
    fun requestToday() {
        todayRequestToken = todayRequestToken + 1
    }

    /**
     * Unlike applyPurchasedTier, always saves and never resolves a pending quit plan.
     */
    fun updateEntitlementTier(tier: EntitlementTier) {
        entitlementTier = tier
        store.saveEntitlementTier(tier)
    }

    /**
     * Every display flag in this model lives under this one node.
     */
    private fun displayPrefs(): Preferences = Preferences.userRoot().node("com/ixdetix/desktop/display")

    /**
     * The zone's current offset including daylight saving, in seconds; UTC+2 gives 7200.0.
     */
    private val utcOffsetSeconds: Double
        get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000.0

    /**
     * Recomputed from the start time and the current clock on each read, all in epoch seconds.
     */
    val isTrialActive: Boolean
        get() = ReverseTrial.isActive(
            trialStartedAt,
            System.currentTimeMillis() / 1000.0,
            utcOffsetSeconds,
        )

    /**
     * The notice due now, given the start time and the two shown flags.
     */
    val pendingTrialNotice: ReverseTrial.Notice
        get() = ReverseTrial.notice(
            trialStartedAt,
            System.currentTimeMillis() / 1000.0,
            trialEndsTodayShown,
            trialEndedShown,
            utcOffsetSeconds,
        )

    // Starts the reverse trial once; a later call is a no-op.
    fun startTrial() {
        // A recorded start makes later calls return here.
        if (trialStartedAt != null) return
        val now = System.currentTimeMillis() / 1000.0
        trialStartedAt = now
        Stats.track("trial_started")
        // Stored as epoch seconds in the display node, read back by the trialStartedAt
        // initialiser.
        displayPrefs().putDouble("trial.startedAt", now)
    }

    /**
     * Sends the trial's start, notice time and language, plus the reason
     * caption and the progress figures when there are any.
     */
    suspend fun sendTrialSnapshot() {
        // Sends nothing without a trial start or a session token.
        val started = trialStartedAt ?: return
        val token = licenses.currentSessionToken() ?: return
        // Both timestamps are truncated to whole epoch seconds; sendAt is the time the ends-today
        // notice is due in the local offset.
        val fields =
            mutableMapOf(
                "startedAt" to started.toLong().toString(),
                "sendAt" to ReverseTrial.endsTodayNoticeTime(started, utcOffsetSeconds).toLong().toString(),
                "lang" to Locale.getDefault().language,
            )
        // A blank caption is left out.
        reasonCaption?.takeIf { it.isNotBlank() }?.let { fields["reason"] = it }
        val money = moneySaved()
        val recovered = forecast()?.recoveredYears
        // Progress goes only when there is at least one smoke-free day and both figures exist;
        // with Premium money gated off, moneySaved is null and no progress is sent.
        if (totalSmokeFreeDays > 0 && money != null && recovered != null) {
            fields["days"] = totalSmokeFreeDays.toString()
            fields["money"] = Format.money(money)
            fields["life"] = Format.durationYears(recovered)
        }
        // The network send runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            sendTrialSnapshot(token, fields)
        }
    }

    /** Reports the notice and stamps its watermark so it is not shown again. */
    fun markTrialNoticeShown(notice: ReverseTrial.Notice) {
        // Reporting first; the ended event records whether the user has Premium at the moment the
        // notice is shown.
        when (notice) {
            ReverseTrial.Notice.ENDS_TODAY ->
                Stats.track("trial_ending_notice_shown", mapOf("channel" to "popup"))
            ReverseTrial.Notice.ENDED ->
                Stats.track("trial_ended", mapOf("converted" to isPremium))
            ReverseTrial.Notice.NONE -> Unit
        }
        // Then the watermarks, in memory and in the display node.
        when (notice) {
            ReverseTrial.Notice.ENDS_TODAY -> {
                trialEndsTodayShown = true
                displayPrefs().putBoolean("trial.endsTodayShown", true)
            }
            ReverseTrial.Notice.ENDED -> {
                // Showing the ended notice also retires the ends-today one, so it cannot appear
                // afterwards.
                trialEndedShown = true
                // Backfill the ends-today watermark too.
                trialEndsTodayShown = true
                displayPrefs().putBoolean("trial.endedShown", true)
                displayPrefs().putBoolean("trial.endsTodayShown", true)
            }
            ReverseTrial.Notice.NONE -> Unit
        }
    }

    /**
     * Before onboarding an app open does not count.
     */
    fun noteAppOpen() {
        if (!isOnboarded) return
        noteCoreAction()
    }

    // Counts core actions across launches; the policy decides when the upgrade ask is due.
    private fun noteCoreAction() {
        // Read, increment, write: a stored 2 becomes 3, which is saved and passed to the policy.
        val count = (displayPrefs().getInt("upgrade.coreActions", 0) + 1).also {
            displayPrefs().putInt("upgrade.coreActions", it)
        }
        // The count still rises for Premium users; only the ask is skipped.
        if (UpgradePromptPolicy.shouldShow(count) && !isPremium) {
            isUpgradePromptPending = true
            Stats.track("upgrade_ask_shown", mapOf("n" to count))
        }
    }

    /**
     * Clears the pending flag first, so the prompt is presented once per raise.
     */
    fun presentPendingUpgradePrompt() {
        if (!isUpgradePromptPending) return
        isUpgradePromptPending = false
        // Re-checks Premium, which may have arrived since the ask was raised.
        if (!isPremium) requestUpgrade("use_prompt_3")
    }

    // The desktop has no voice item.
    val finishSetupItems: List<FinishSetupItem>
        get() = FinishSetupItem.entries.filter { it != FinishSetupItem.VOICE }
    /**
     * Items still to do, in declaration order.
     */
    val finishSetupRemaining: List<FinishSetupItem>
        get() = finishSetupItems.filter { !finishSetupDone.contains(it) }
    /**
     * The card hides once every item is done, even while due.
     */
    val isFinishSetupShowing: Boolean
        get() = isFinishSetupDue && finishSetupRemaining.isNotEmpty()

    /**
     * Restarts both setup cards and clears progress, in memory and in the display node.
     */
    fun beginFinishSetup() {
        isFinishSetupDue = true
        finishSetupDone = emptySet()
        isFirstDayCardDue = true
        displayPrefs().putBoolean("setup.finishCardDue", true)
        displayPrefs().put("setup.finishDone", "")
        displayPrefs().putBoolean("setup.firstDayCardDue", true)
    }

    /**
     * Cleared in memory and in the display node.
     */
    fun dismissFirstDayCard() {
        isFirstDayCardDue = false
        displayPrefs().putBoolean("setup.firstDayCardDue", false)
    }

    /**
     * Set union, so marking an item twice changes nothing.
     */
    fun markFinishSetupDone(item: FinishSetupItem) {
        finishSetupDone = finishSetupDone + item
        // Names joined by commas, the format the finishSetupDone initialiser splits.
        displayPrefs().put(
            "setup.finishDone",
            finishSetupDone.joinToString(",") { it.name },
        )
    }

    // Fire-and-forget on a daemon thread; any failure is ignored.
    private fun sendHeardAbout(
        answer: String,
        platform: String,
    ) {
        // A daemon thread, so a slow request cannot keep the JVM alive at exit.
        Thread {
            // runCatching swallows any network or I/O failure.
            runCatching {
                val connection =
                    (URI(ServerUrl.or("https://app-events.example") + "/api/event").toURL().openConnection() as HttpURLConnection)
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Connect and read each give up after ten seconds.
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is built by placing answer and platform into a JSON template.
                connection.outputStream.use { stream ->
                    stream.write(
                        """{"kind":"app_heard","target":"$answer","page":"$platform"}"""
                            .toByteArray(),
                    )
                }
                // Read the response so the request completes; the code is ignored.
                connection.responseCode
                // Runs after the response code is read.
                connection.disconnect()
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Order: report, settings, profile and tracking start, caption, quit plan, offer flag, then
     * the setup cards.
     */
    fun completeSetup(draft: OnboardingDraft) {
        Stats.track(
            "onboarding_completed",
            mapOf("ms_bucket" to Stats.onboardingBucket()),
        )
        // Any platform other than Linux is reported as windows.
        draft.heardAbout?.let { heard ->
            sendHeardAbout(heard.raw, if (DesktopOs.isLinux) "linux" else "windows")
            Stats.track("heard_from", mapOf("source" to heard.raw))
        }
        // Price falls back to the current one when the draft has none; the other values come from
        // the draft.
        updateSettings(settings.copy(
            dailyReminderTime = draft.reminderTime,
            pricePerPack = draft.pricePerPack ?: settings.pricePerPack,
            cigarettesPerPack = draft.cigarettesPerPack,
            currencyCode = draft.currencyCode,
        ))
        // Sets the profile, photo and a tracking start of today.
        completeOnboarding(draft.makeProfile(), draft.photoBytes)
        updateReasonCaption(draft.reason)
        // Without the quit-plan capability the choice is held until Premium arrives.
        draft.planDays()?.let { days ->
            if (capabilities.allowsQuitPlan) startQuitPlan(days) else pendingQuitPlanDays = days
        }
        // Marks the upgrade screen as offered in the same node that displayPrefs returns.
        Preferences.userRoot().node("com/ixdetix/desktop/display").putBoolean("upgradeScreen.offered", true)
        beginFinishSetup()
    }

    /**
     * Re-applies a replayed onboarding: settings and the reason caption; the
     * photo only when it differs; the quit plan only when its length changed.
     */
    fun applyReplay(draft: OnboardingDraft) {
        // Keeps the current cigarettesPerPack; price again falls back when the draft has none.
        updateSettings(settings.copy(
            dailyReminderTime = draft.reminderTime,
            pricePerPack = draft.pricePerPack ?: settings.pricePerPack,
            currencyCode = draft.currencyCode,
        ))
        updateReasonCaption(draft.reason)
        // contentEquals treats two nulls as equal, so a photo that is still absent writes nothing.
        if (!draft.photoBytes.contentEquals(photoBytes)) updatePhoto(draft.photoBytes)
        draft.planDays()?.let { days ->
            val existing = quitPlan?.totalDays ?: pendingQuitPlanDays
            if (existing == null || days != existing) {
                if (capabilities.allowsQuitPlan) startQuitPlan(days) else pendingQuitPlanDays = days
            }
        }
    }

    fun completeOnboarding(
        profile: SmokerProfile,
        photoBytes: ByteArray?,
    ) {
        // Profile and photo change in memory before the tracking start is set.
        this.profile = profile
        this.photoBytes = photoBytes
        // Tracking starts today.
        trackingStartDay = todayKey()
        // The photo is saved even when null, clearing any earlier one.
        store.savePhoto(photoBytes)
        // A photo change is noted for sync only when a photo was chosen.
        if (photoBytes != null) syncStore.noteLocalPhotoChange()
        persist()
    }

    // The operational day for `now`, which depends on whether that day is already checked in.
    fun todayKey(now: Instant = Instant.now()): DayKey =
        DayKeyService.operationalDayKey(
            date = now,
            timezoneID = ZoneId.systemDefault().id,
            settings = settings,
        ) { day -> ledger.entry(day)?.isCheckedIn ?: false }

    /**
     * Zero without a profile; otherwise the ledger's figure for today using the cigarette
     * baseline.
     */
    fun effectiveTodayCigarettes(): Double {
        val current = profile ?: return 0.0
        return ledger.effectiveCigarettes(todayKey(), current.baselineCigarettesPerDay)
    }

    // The nicotine replacements logged today; empty when none.
    fun todayReplacements(): Map<NicotineReplacement, Double> =
        ledger.entry(todayKey())?.replacements.orEmpty()

    /**
     * The same operational day is used for the ledger update and its key.
     */
    fun recordCraving(trigger: CravingTrigger?) {
        Stats.track("craving_finished")
        val day = todayKey()
        val at = Instant.now()
        // The craving gets the current instant and today's key.
        mutateLedger(listOf(day)) { it.recordCraving(trigger, day, at) }
        persist()
        // Saved before counting, so the count follows a stored craving.
        noteCoreAction()
    }

    /**
     * Only a beaten craving is recorded.
     */
    fun recordCraving(resisted: Boolean, trigger: CravingTrigger?) {
        if (resisted) recordCraving(trigger)
    }

    /**
     * Same gate as money saved.
     */
    val isPaidTier: Boolean get() = capabilities.allowsMoneySaved

    /** Whole days since tracking started; 0 before onboarding. */
    val trackingStartedDaysAgo: Int
        get() = trackingStartDay?.let {
            // A start later than today gives 0 rather than a negative number.
            DayKeyService.daysBetween(it, todayKey()).coerceAtLeast(0)
        } ?: 0

    /**
     * Null when today has no log.
     */
    fun todayLog(): DailyLog? = ledger.entry(todayKey())

    /**
     * time is the cigarette's own time; Instant.now() is when the edit happened.
     */
    fun addCigaretteToday(time: Instant) {
        val today = todayKey()
        mutateLedger(listOf(today)) { it.addCigarette(time, today, Instant.now(), CigaretteSource.ADDED_BY_USER) }
        persist()
    }

    /**
     * index picks today's entry; the edit is stamped with the current instant.
     */
    fun editCigaretteToday(
        index: Int,
        time: Instant,
    ) {
        val today = todayKey()
        mutateLedger(listOf(today)) { it.editCigarette(today, index, time, Instant.now()) }
        persist()
    }

    /**
     * Removes the entry at index from today's log.
     */
    fun removeCigaretteToday(index: Int) {
        val today = todayKey()
        mutateLedger(listOf(today)) { it.removeCigarette(today, index, Instant.now()) }
        persist()
    }

    /**
     * Cigarettes only before onboarding.
     */
    val trackedHabits: List<Habit>
        get() = profile?.trackedHabits ?: listOf(Habit.CIGARETTES)

    /**
     * Cigarettes until a profile says otherwise.
     */
    val leadingHabit: Habit
        get() = profile?.leadingHabit ?: Habit.CIGARETTES

    /**
     * Defaults to true without a profile.
     */
    val hasLifeForecast: Boolean
        get() = profile?.hasLifeForecast ?: true

    // The mini window's figures: life forecast when available, otherwise smoke-free days.
    fun glanceFigures(): GlanceFigures? {
        // Forecast branch: recovered years against the lifetime goal, with today's cigarettes as
        // text.
        if (hasLifeForecast) {
            val forecast = forecast() ?: return null
            val today = effectiveTodayCigarettes()
            // freeHabit is null in this branch.
            return GlanceFigures(forecast.recoveredYears, lifetimeGoalYears(), null, today, Format.cigarettes(today))
        }
        // Without a profile there is nothing to show.
        if (profile == null) return null
        val days = totalSmokeFreeDays
        val today = effectiveTodayCount(leadingHabit)
        // Both day counts become years by dividing by 365.25; 73 smoke-free days give about 0.2.
        val goal = Format.freeDaysGoal(days) / SmokingModel.daysPerYear
        // Locale.ROOT keeps the lowercase name the same in every locale.
        return GlanceFigures(days / SmokingModel.daysPerYear, goal, leadingHabit.name.lowercase(Locale.ROOT), today, limitText(today))
    }

    /**
     * Cigarettes keep their own formatting; other habits round with rint, which rounds halves to
     * even, so 2.5 becomes 2.
     */
    fun limitText(n: Double): String =
        if (leadingHabit == Habit.CIGARETTES) {
            Format.cigarettes(n)
        } else {
            with(CountedName) { leadingHabit.countedText(Math.rint(n).toInt()) }
        }

    /**
     * Zero when the habit is not an extra in the profile.
     */
    fun effectiveTodayCount(habit: Habit): Double {
        val extra = profile?.extra(habit) ?: return 0.0
        return ledger.effectiveCount(habit, todayKey(), extra.baselinePerDay)
    }

    /**
     * Today's figure for whichever habit leads.
     */
    fun effectiveTodayLeading(): Double {
        val current = profile ?: return 0.0
        return if (current.tracksCigarettes) effectiveTodayCigarettes() else effectiveTodayCount(current.leadingHabit)
    }

    /**
     * Zero before onboarding or without a tracking start.
     */
    fun avoidedLeadingSinceTracking(): Double {
        val current = profile ?: return 0.0
        val start = trackingStartDay ?: return 0.0
        return ledger.avoided(current.leadingHabit, start, todayKey(), current.leadingBaselinePerDay)
    }

    // Turning cigarettes off is only allowed while another habit is tracked;
    // turning them on restores the baseline, or 10 a day when there was none.
    fun setCountsCigarettes(on: Boolean) {
        // Without a profile nothing changes.
        val current = profile ?: return
        // Turning cigarettes off with no extras returns here, so at least one habit stays tracked.
        if (!on && current.extras.isEmpty()) return
        // Rebuilt with every other field kept: turning on keeps a baseline of 7 as 7 and turns 0
        // into 10; turning off sets 0.
        profile =
            SmokerProfile(
                currentAge = current.currentAge,
                sex = current.sex,
                yearsSmoking = current.yearsSmoking,
                baselineCigarettesPerDay = if (on) current.baselineCigarettesPerDay.takeIf { it > 0 } ?: 10.0 else 0.0,
                extras = current.extras,
                tracksCigarettes = on,
            )
        persist()
    }

    /**
     * Empty when the day has no log.
     */
    fun entriesOf(
        habit: Habit,
        day: DayKey,
    ): List<CigaretteEntry> = ledger.entry(day)?.entries(habit).orEmpty()

    /**
     * Rounds down: a recorded 2.7 gives 2; no log gives 0.
     */
    fun recordedCount(
        habit: Habit,
        day: DayKey,
    ): Int = floor(ledger.entry(day)?.recorded(habit) ?: 0.0).toInt()

    // Today's quit-plan target, otherwise the leading habit's baseline.
    fun todayLimit(): Int = floor(todayQuitTarget() ?: profile?.leadingBaselinePerDay ?: 0.0).toInt()

    /**
     * A count of zero or less returns before any change.
     */
    fun addEntries(
        habit: Habit,
        count: Int,
        time: Instant,
        day: DayKey,
    ) {
        if (count <= 0) return
        // Every added entry shares the same time.
        mutateLedger(listOf(day)) { l ->
            repeat(count) { l.addEntry(habit, time, day, Instant.now(), CigaretteSource.ADDED_BY_USER) }
        }
        persist()
    }

    /**
     * index picks the day's entry for that habit.
     */
    fun editEntry(
        habit: Habit,
        index: Int,
        time: Instant,
        day: DayKey,
    ) {
        // The edit is stamped with the current instant.
        mutateLedger(listOf(day)) { it.editEntry(habit, day, index, time, Instant.now()) }
        persist()
    }

    /**
     * Removes the entry at index for that habit on that day.
     */
    fun removeEntry(
        habit: Habit,
        index: Int,
        day: DayKey,
    ) {
        mutateLedger(listOf(day)) { it.removeEntry(habit, day, index, Instant.now()) }
        persist()
    }

    /**
     * Sets the habit's total for the day.
     */
    fun setCount(
        habit: Habit,
        total: Int,
        day: DayKey,
    ) {
        mutateLedger(listOf(day)) { it.setCount(habit, total.toDouble(), day, Instant.now()) }
        persist()
    }

    /**
     * Sets the replacement's total for the day.
     */
    fun setReplacement(
        kind: NicotineReplacement,
        total: Int,
        day: DayKey,
    ) {
        mutateLedger(listOf(day)) { it.setReplacement(kind, total.toDouble(), day, Instant.now()) }
        persist()
    }

    // Adds only the positive amounts; nothing changes when none are positive.
    fun addReplacements(
        added: Map<NicotineReplacement, Int>,
        day: DayKey,
    ) {
        // {A: 2, B: 0} keeps only A as 2.0.
        val positive = added.filterValues { it > 0 }.mapValues { it.value.toDouble() }
        if (positive.isEmpty()) return
        mutateLedger(listOf(day)) { it.addReplacements(positive, day, Instant.now()) }
        persist()
    }

    // Puts a day back as it was, or removes it when it had no log.
    fun restoreDay(
        day: DayKey,
        original: DailyLog?,
    ) {
        // Snapshot of the logged days in the history window plus day, with days that have no log
        // left out.
        val logs =
            (historyDays() + day).distinct().associateWith { ledger.entry(it) }
                .mapNotNull { (key, log) -> log?.let { key to it } }.toMap()
                .toMutableMap()
        // A null original removes the day; otherwise it is put back unchanged.
        if (original == null) logs.remove(day) else logs[day] = original
        // Published directly instead of through mutateLedger.
        ledger = SmokingLedger(logs)
        persist()
    }

    // Checks in today with the counts already recorded for cigarettes, extras and replacements.
    fun checkInToday() {
        // Counts are the recorded ones, rounded down by recordedCount.
        val day = todayKey()
        val extras =
            buildMap<Habit, Double> {
                // Only extras set in the profile are included.
                for (h in Habit.extras) {
                    if (profile?.extra(h) != null) put(h, recordedCount(h, day).toDouble())
                }
            }
        // logToday then handles stamping, milestones and graduation.
        logToday(
            cigarettes = recordedCount(Habit.CIGARETTES, day).toDouble(),
            extras = extras,
            replacements = todayReplacements(),
        )
    }

    /**
     * An empty country code becomes null before the settings resolve the currency.
     */
    val currencyCode: String
        get() = settings.resolvedCurrencyCode(Locale.getDefault().country.ifEmpty {
            null
        })

    /**
     * Goes through updateSettings, so Format's currency follows.
     */
    fun updateCurrency(code: String) {
        updateSettings(settings.copy(currencyCode = code))
    }

    /**
     * A reversed view of the craving times, newest first.
     */
    fun cravingTimesNewestFirst(): List<Instant> = ledger.allCravings.times.asReversed()

    /**
     * Counted against the operational today.
     */
    fun cravingsThisWeek(): Int = ledger.cravingsThisWeek(todayKey())

    // Daily savings since tracking started; empty without a pack price for a smoker.
    fun savingsSeries(): List<MoneySaved.SavingsPoint> {
        // Empty without a profile or a tracking start.
        val current = profile ?: return emptyList()
        val start = trackingStartDay ?: return emptyList()
        val price =
            (if (current.tracksCigarettes) settings.pricePerPack else 0.0) ?: return emptyList()
        return MoneySaved.dailySavingsSeries(
            ledger = ledger,
            from = start,
            through = todayKey(),
            baselineCigarettesPerDay = current.baselineCigarettesPerDay,
            pricePerPack = price,
            cigarettesPerPack = settings.cigarettesPerPack,
            extras = current.extras,
        )
    }

    /**
     * False when today has no log.
     */
    val hasLoggedToday: Boolean
        get() = ledger.entry(todayKey())?.isLogged ?: false

    /**
     * Clears the milestones reached by the last logToday.
     */
    fun clearLastMilestones() {
        lastMilestones = emptyList()
    }

    /**
     * Logs today's total with the other counted habits and replacements,
     * stamps check-in entries for any new cigarettes not already recorded as
     * entries, and evaluates newly reached milestones.
     */
    fun logToday(
        cigarettes: Double,
        extras: Map<Habit, Double> = emptyMap(),
        replacements: Map<NicotineReplacement, Double> = emptyMap(),
        at: Instant = Instant.now(),
        via: String = "in_app",
    ) {
        // The day comes from at, so a save with a past instant lands on that instant's operational
        // day.
        val day = todayKey(at)
        // A leading-habit count of zero or less counts as smoke free.
        val isSmokeFree = (if (leadingHabit == Habit.CIGARETTES) cigarettes else (extras[leadingHabit] ?: 0.0)) <= 0
        // The first flag is claimed once and never for the setup save.
        val props =
            mutableMapOf<String, Any>("smoke_free" to isSmokeFree, "via" to via).also { p ->
                if (via != "setup" && Stats.claimFirstCheckin()) p["first"] = true
            }
        Stats.track("checkin_saved", props)
        // Captured before the change so milestones compare before with after.
        val prevDays = totalSmokeFreeDays
        val prevRecovered = forecast()?.recoveredYears ?: 0.0
        // Decides below whether this save counts as a core action.
        val wasAlreadyLogged = ledger.entry(day)?.isLogged ?: false
        // Negative totals are clamped to zero.
        val total = max(0.0, cigarettes)
        val before = ledger.entry(day)
        val previousTotal = if (before?.isLogged == true) before.cigarettesSmoked else 0.0
        val previousEntries = before?.cigaretteEntries?.size ?: 0
        // Stamps the smaller of the rise in total and the count with no entry: 2 logged with 1
        // entry, new total 5, gives min(3, 4) = 3; a lower total gives 0; a first save of 2.5
        // gives 2.
        val stamp = floor(min(total - previousTotal, total - previousEntries)).toInt().coerceAtLeast(0)
        // The log gets total minus stamp and stamp CHECK_IN entries are added on top, all at the
        // same instant.
        mutateLedger(listOf(day)) { l ->
            l.log(total - stamp, day, at, extras, replacements)
            repeat(stamp) { l.addCigarette(at, day, at, CigaretteSource.CHECK_IN) }
        }
        // Saved before milestones are computed, so they reflect the stored ledger.
        persist()
        val nowDays = totalSmokeFreeDays
        val nowRecovered = forecast()?.recoveredYears ?: 0.0
        // Compares smoke-free days and recovered years before and after the save.
        lastMilestones = MilestoneEvaluator.newlyReached(prevDays, nowDays, prevRecovered, nowRecovered)
        // Only the day's first save counts as a core action.
        if (UpgradePromptPolicy.countsAsCoreAction(cigarettes, extras) && !wasAlreadyLogged) {
            noteCoreAction()
        }
        // Re-checks graduation against the updated ledger.
        refreshGraduation()
    }

    /**
     * Zero without a profile; otherwise based on the baseline and sex.
     */
    fun minutesAvoidedToday(cigarettes: Double): Double {
        val current = profile ?: return 0.0
        return DailyCheckIn.minutesAvoided(cigarettes, current.baselineCigarettesPerDay, current.sex)
    }

    /**
     * Memory, disk and the sync store's photo marker are all updated before saving.
     */
    fun updatePhoto(bytes: ByteArray?) {
        photoBytes = bytes
        store.savePhoto(bytes)
        syncStore.noteLocalPhotoChange()
        persist()
    }

    /**
     * The name is set on ProfileName, then persisted with the rest of the state.
     */
    fun updateProfileName(value: String) {
        ProfileName.set(value)
        persist()
    }

    // Trimmed and capped; blank means no caption.
    fun updateReasonCaption(text: String?) {
        // "  x  " becomes "x"; whitespace alone becomes null.
        val cleaned = text?.trim()
        val normalized = if (cleaned.isNullOrEmpty()) null else cleaned.take(reasonCaptionMaxLength)
        // An unchanged caption returns without saving or syncing.
        if (normalized == reasonCaption) return
        reasonCaption = normalized
        // Marks the photo side of the state as changed for sync.
        syncStore.noteLocalPhotoChange()
        persist()
    }

    /**
     * Counted for the leading habit.
     */
    val totalSmokeFreeDays: Int
        get() = ledger.smokeFreeDayCount(leadingHabit)

    /**
     * Listed for the leading habit, oldest first.
     */
    val smokeFreeDaysAscending: List<DayKey>
        get() = ledger.smokeFreeDays(leadingHabit)

    // Every day from the tracking start through today.
    fun historyDays(): List<DayKey> {
        // Empty before tracking starts.
        val start = trackingStartDay ?: return emptyList()
        val today = todayKey()
        // A start after today gives an empty list instead of an endless walk.
        if (start > today) return emptyList()
        val days = mutableListOf<DayKey>()
        var cursor = start
        // Walks one day at a time: a start on Monday with today on Wednesday gives three days.
        while (true) {
            days.add(cursor)
            if (cursor == today) return days
            cursor = DayKeyService.addingDays(1, cursor)
        }
    }

    /**
     * Before onboarding the entry reads as 0.0 and not logged.
     */
    fun historyEntry(day: DayKey): Pair<Double, Boolean> {
        val current = profile ?: return 0.0 to false
        val isLogged = ledger.entry(day)?.isLogged ?: false
        // The figure for the habit the profile leads with, using its baseline.
        val cigarettes =
            if (current.tracksCigarettes) {
                ledger.effectiveCigarettes(day, current.baselineCigarettesPerDay)
            } else {
                ledger.effectiveCount(current.leadingHabit, day, current.leadingBaselinePerDay)
            }
        return cigarettes to isLogged
    }

    /**
     * Negative counts are clamped to zero.
     */
    fun logDay(
        cigarettes: Double,
        day: DayKey,
        at: Instant = Instant.now(),
    ) {
        mutateLedger(listOf(day)) { it.log(max(0.0, cigarettes), day, at) }
        persist()
    }

    /**
     * Logs the same count over a range of days.
     */
    fun logRange(
        cigarettes: Double,
        from: DayKey,
        through: DayKey,
        at: Instant = Instant.now(),
    ) {
        // A reversed range adds no extra days to the ledger copy.
        val extra = if (from <= through) daysBetweenInclusive(from, through) else emptyList()
        mutateLedger(extra) { it.log(max(0.0, cigarettes), from, through, at) }
        persist()
    }

    // Copies the ledger's history days plus `extraDays`, mutates the copy and publishes it.
    private fun mutateLedger(
        extraDays: List<DayKey>,
        mutate: (SmokingLedger) -> Unit,
    ) {
        // Only logs on these days are copied into the new ledger.
        val days = (historyDays() + extraDays).distinct()
        val entries = LinkedHashMap<DayKey, DailyLog>()
        for (day in days) {
            ledger.entry(day)?.let { entries[day] = it }
        }
        // The copy is mutated, then published as one new value.
        val copy = SmokingLedger(entries)
        mutate(copy)
        ledger = copy
    }

    /**
     * Same walk as historyDays; from equal to through gives one day.
     */
    private fun daysBetweenInclusive(
        from: DayKey,
        through: DayKey,
    ): List<DayKey> {
        // Expects from on or before through.
        val days = mutableListOf<DayKey>()
        var cursor = from
        while (true) {
            days.add(cursor)
            if (cursor == through) return days
            cursor = DayKeyService.addingDays(1, cursor)
        }
    }

    /**
     * Goes through updateSettings.
     */
    fun updateDailyReminderTime(time: String) {
        updateSettings(settings.copy(dailyReminderTime = time))
    }

    // Whether the day the countdown runs against is checked in.
    fun hasCheckedInForCountdown(now: Instant = Instant.now()): Boolean {
        // Midnight unless the day starts at the user's set time.
        val deadline =
            if (settings.dayStartMode == DayStartMode.AT_SET_TIME) settings.deadlineLocalTime else "00:00"
        // Unlike todayKey, this key ignores whether the day is already checked in.
        val key = DayKeyService.operationalDayKey(now, ZoneId.systemDefault().id, deadline)
        return ledger.entry(key)?.isCheckedIn ?: false
    }

    /**
     * Goes through updateSettings.
     */
    fun updateDayStartMode(mode: DayStartMode) {
        updateSettings(settings.copy(dayStartMode = mode))
    }

    /**
     * Goes through updateSettings.
     */
    fun updateDeadlineLocalTime(time: String) {
        updateSettings(settings.copy(deadlineLocalTime = time))
    }

    /**
     * A null price clears it.
     */
    fun updateMoneySettings(
        pricePerPack: Double?,
        cigarettesPerPack: Double,
    ) {
        // Both pack values change in one save.
        updateSettings(settings.copy(pricePerPack = pricePerPack, cigarettesPerPack = cigarettesPerPack))
    }

    /**
     * The choice for the stored region.
     */
    fun lifeTableChoice(): LifeTables.Choice = LifeTableChoiceDisplay.choiceFor(settings.lifeTableRegion)

    /**
     * A null region code is passed through unchanged.
     */
    fun updateLifeTableRegion(regionCode: String?) {
        updateSettings(settings.copy(lifeTableRegion = regionCode))
    }

    // Rebuilds the settings through the factory so its normalisation applies.
    private fun updateSettings(next: UserSettings) {
        // Every field is passed back through the constructor rather than kept as the copy.
        settings =
            next.run {
                UserSettings(
                    dailyReminderTime,
                    deadlineLocalTime,
                    pricePerPack,
                    cigarettesPerPack,
                    lifeTableRegion,
                    currencyCode,
                    dayStartMode,
                )
            }
        // Format's currency follows every settings change.
        Format.currencyCode = currencyCode
        persist()
    }

    /**
     * Negative baselines are clamped to zero; other fields are kept.
     */
    fun correctBaseline(cigarettesPerDay: Double) {
        val current = profile ?: return
        profile =
            SmokerProfile(
                currentAge = current.currentAge,
                sex = current.sex,
                yearsSmoking = current.yearsSmoking,
                baselineCigarettesPerDay = max(0.0, cigarettesPerDay),
                extras = current.extras,
                tracksCigarettes = current.tracksCigarettes,
            )
        persist()
    }

    // The new extra replaces any existing one for the same habit.
    fun setExtra(extra: ExtraHabit) {
        // The new extra is placed first in the list passed to oneOfEach.
        replaceExtras(ExtraHabit.oneOfEach(listOf(extra) + (profile?.extras ?: emptyList())))
    }

    /**
     * Removes every extra for that habit.
     */
    fun removeExtra(habit: Habit) {
        replaceExtras((profile?.extras ?: emptyList()).filter { it.habit != habit })
    }

    /**
     * Does nothing without a profile.
     */
    private fun replaceExtras(extras: List<ExtraHabit>) {
        val current = profile ?: return
        profile =
            SmokerProfile(
                currentAge = current.currentAge,
                sex = current.sex,
                yearsSmoking = current.yearsSmoking,
                baselineCigarettesPerDay = current.baselineCigarettesPerDay,
                extras = extras,
                tracksCigarettes = current.tracksCigarettes,
            )
        persist()
    }

    fun scheduleMilestoneFollowUp() {
        // A local store in the app data directory, separate from the state store field.
        val store = MilestoneFollowUpStore(DesktopAppStateStore.defaultAppDataDirectory())
        // The body is built from money saved and recovered years, either of which may be null.
        store.schedule(
            MilestoneFollowUp.body(moneySaved(), forecast()?.recoveredYears),
            settings.dailyReminderTime,
            isPremium,
        )
    }

    /**
     * Acts once per arming; an unarmed open does nothing.
     */
    fun openFromMilestoneFollowUp() {
        if (!milestoneFollowUpArmed) return
        milestoneFollowUpArmed = false
        if (!isPremium) requestUpgrade("milestone_push")
    }

    // Maps app sources onto the reported vocabulary.
    private fun trackedUpgradeSource(source: String): String =
        when (source) {
            "locked_feature" -> "tapped_locked_feature"
            "settings" -> "settings_get_pro"
            else -> source
        }

    /**
     * One entry point for every upgrade presentation. Shows the one-time
     * existing-user offer when it is due, otherwise the paywall.
     */
    fun requestUpgrade(
        source: String = "locked_feature",
        feature: String = "other",
    ) {
        // Both are recorded before either path is taken.
        upgradeSource = source
        // The feature key is mapped only for locked features.
        upgradeFeature = if (source == "locked_feature") PremiumUsage.featureForLockedKey(feature) else null
        // The one-time offer takes precedence, and its path records no paywall open time.
        if (offerExistingOnceIfDue()) {
            Stats.track("upgrade_viewed", mapOf("source" to trackedUpgradeSource(source)))
            return
        }
        // Locked features add the feature to the viewed event.
        val props =
            if (source == "locked_feature") {
                mapOf("source" to trackedUpgradeSource(source), "feature" to feature)
            } else {
                mapOf("source" to trackedUpgradeSource(source))
            }
        Stats.track("upgrade_viewed", props)
        // A locked feature also gets its own event.
        if (source == "locked_feature") {
            Stats.track("locked_feature_tapped", mapOf("feature" to feature))
        }
        // The start time for the dismissed event.
        paywallOpenedAt = System.currentTimeMillis()
        showUpgradePrompt = true
    }

    fun dismissUpgradePrompt() {
        // Taken and cleared at once, so a second dismiss reports nothing.
        val opened = paywallOpenedAt
        paywallOpenedAt = null
        // Reported only for a paywall opened here and a user still without Premium; 12,500 ms
        // elapsed gives 12 seconds to bucket.
        if (opened != null && !isPremium) {
            Stats.track(
                "upgrade_dismissed",
                mapOf(
                    "ms_bucket" to Stats.durationBucket((System.currentTimeMillis() - opened) / 1000),
                    "scrolled" to false,
                ),
            )
        }
        // Hidden in every case.
        showUpgradePrompt = false
    }

    /** Premium or graduation opens the sync setup; otherwise the paywall. */
    fun openSync() {
        // Reads the effective tier and the graduation flag.
        if (effectiveTier != EntitlementTier.PREMIUM && !hasGraduated) {
            requestUpgrade(feature = "sync")
        } else {
            showSyncSetup = true
        }
    }

    /** Re-reads the license service's Premium answer after a purchase. */
    fun refreshPremiumAfterPurchase() {
        // Refreshes off the calling thread, then copies the manager's answer.
        scope.launch {
            licenses.refreshEntitlement()
            licensePremium = licenses.isPremium
        }
    }

    // The one-time offer for an onboarded user who has neither Premium nor a trial.
    fun offerExistingOnceIfDue(): Boolean {
        // Needs onboarding, no Premium, no trial ever started, and the offer not yet shown.
        val prefs = displayPrefs()
        if (isOnboarded &&
            effectiveTier != EntitlementTier.PREMIUM &&
            trialStartedAt == null &&
            !prefs.getBoolean("firstOffer.shown", false)
        ) {
            // Marked before showing, so the offer appears only once.
            markOneTimeOfferSeen()
            isShowingExistingOffer = true
            return true
        }
        return false
    }

    /**
     * The one-time offer closes either way; a trial starts on both outcomes.
     */
    fun dismissExistingUserOffer(bought: Boolean) {
        startTrial()
        Stats.track(
            "one_time_offer_" + if (bought) "taken" else "skipped",
            mapOf("audience" to "existing"),
        )
        isShowingExistingOffer = false
    }

    /**
     * Built from the display flags on each read.
     */
    val offerHistory: OfferHistory
        get() =
            OfferHistory(
                displayPrefs().getBoolean("firstOffer.shown", false),
                displayPrefs().getBoolean("cardTrial.used", false),
            )

    /**
     * Stored in the display node.
     */
    fun markCardTrialUsed() {
        displayPrefs().putBoolean("cardTrial.used", true)
    }

    /**
     * Also marks the upgrade screen as offered.
     */
    fun markOneTimeOfferSeen() {
        displayPrefs().putBoolean("firstOffer.shown", true)
        displayPrefs().putBoolean("upgradeScreen.offered", true)
    }

    private fun resolvePendingQuitPlan() {
        // Nothing to do without a pending plan.
        val days = pendingQuitPlanDays ?: return
        // Cleared first; startQuitPlan holds it again and opens the paywall if the capability is
        // still missing.
        pendingQuitPlanDays = null
        startQuitPlan(days)
    }

    /**
     * Null when no plan is visible.
     */
    fun todayQuitTarget(): Double? = visibleQuitPlan?.target(todayKey())

    /**
     * Null without a visible plan or once the quit day has arrived.
     */
    fun planQuitDayLine(): String? {
        val plan = visibleQuitPlan ?: return null
        val today = todayKey()
        // Days left before the plan's end day.
        val left = plan.daysRemaining(today)
        return if (left > 0) PlanLines.quitDay(Format.dayLabel(plan.endDay, today), left) else null
    }

    /**
     * Null without a visible plan or once no days remain.
     */
    fun planHeroLine(): String? {
        val plan = visibleQuitPlan ?: return null
        val today = todayKey()
        val left = plan.daysRemaining(today)
        if (left <= 0) return null
        val label = Format.dayLabel(plan.endDay, today)
        // Cigarettes show a whole-number target; other habits use limitText.
        if (leadingHabit == Habit.CIGARETTES) {
            return PlanLines.hero(label, left, Math.rint(plan.target(today)).toInt())
        }
        return PlanLines.heroUse(label, left, limitText(plan.target(today)))
    }

    /**
     * Null once no days remain.
     */
    fun planDaysToQuitDay(): Int? = visibleQuitPlan?.daysRemaining(todayKey())?.takeIf { it > 0 }

    /**
     * Hides the stored plan without the capability.
     */
    val visibleQuitPlan: QuitPlan?
        get() = if (capabilities.allowsQuitPlan) quitPlan else null

    /**
     * Built from the leading baseline, starting today; null before onboarding.
     */
    fun previewQuitPlan(days: Int): QuitPlan? {
        val current = profile ?: return null
        return QuitPlan.createForDays(current.leadingBaselinePerDay, todayKey(), days)
    }

    /**
     * Without the capability the length is held and the paywall opens.
     */
    fun startQuitPlan(days: Int) {
        if (!capabilities.allowsQuitPlan) {
            pendingQuitPlanDays = days
            requestUpgrade(feature = "quit_plan")
            return
        }
        // Nothing changes without a profile.
        val plan = previewQuitPlan(days) ?: return
        quitPlan = plan
        persist()
    }

    /**
     * Returns without saving when no plan exists.
     */
    fun cancelQuitPlan() {
        if (quitPlan == null) return
        quitPlan = null
        persist()
    }

    /**
     * Zero before onboarding, without cigarette tracking, or without a tracking start.
     */
    fun avoidedCigarettesSinceTracking(): Double {
        val current = profile ?: return 0.0
        if (!current.tracksCigarettes) return 0.0
        val start = trackingStartDay ?: return 0.0
        return ledger.avoidedCigarettes(start, todayKey(), current.baselineCigarettesPerDay)
    }

    /**
     * Null without the money capability or a profile.
     */
    fun annualWalkDown(): MoneySaved.AnnualWalkDown? {
        if (!capabilities.allowsMoneySaved) return null
        val current = profile ?: return null
        // Profiles that do not track cigarettes walk down their extras only.
        if (!current.tracksCigarettes) {
            return MoneySaved.extrasAnnualWalkDown(current.extras, ledger, todayKey())
        }
        // A smoker needs a pack price.
        val pricePerPack = settings.pricePerPack ?: return null
        // Cigarette savings use the baseline, the recent rate and the pack price, then the extras
        // are added on.
        return MoneySaved.annualWalkDown(
            current.baselineCigarettesPerDay,
            ledger.recentDailyRate(todayKey(), baselineCigarettesPerDay = current.baselineCigarettesPerDay),
            pricePerPack,
            settings.cigarettesPerPack,
        ).plus(MoneySaved.extrasAnnualWalkDown(current.extras, ledger, todayKey()))
    }

    /**
     * Zero before onboarding or without a tracking start.
     */
    fun extrasSaved(): Double {
        val current = profile ?: return 0.0
        val start = trackingStartDay ?: return 0.0
        return MoneySaved.extrasSaved(current.extras, ledger, start, todayKey())
    }

    // Money saved per extra habit that has a price set.
    fun extraMoney(): List<ExtraMoney> {
        // Empty without the capability, a profile or a tracking start.
        if (!capabilities.allowsMoneySaved) return emptyList()
        val current = profile ?: return emptyList()
        val start = trackingStartDay ?: return emptyList()
        // Extras without a price are skipped.
        return current.extras.mapNotNull { extra ->
            extra.pricePerPack?.let { price ->
                val avoided = ledger.avoided(extra.habit, start, todayKey(), extra.baselinePerDay)
                ExtraMoney(extra, MoneySaved.saved(avoided, price, extra.unitsPerPack), avoided)
            }
        }
    }

    // Total saved, price per cigarette and packs avoided.
    fun moneyBreakdown(): Triple<Double, Double, Double>? {
        // Null without the capability or a pack price.
        if (!capabilities.allowsMoneySaved) return null
        val pricePerPack = settings.pricePerPack ?: return null
        val avoided = avoidedCigarettesSinceTracking()
        // The total includes the extras; the price per cigarette and packs avoided cover
        // cigarettes only.
        return Triple(
            MoneySaved.saved(avoided, pricePerPack, settings.cigarettesPerPack) + extrasSaved(),
            MoneySaved.pricePerCigarette(pricePerPack, settings.cigarettesPerPack),
            MoneySaved.packsAvoided(avoided, settings.cigarettesPerPack),
        )
    }

    /**
     * Null without the money capability.
     */
    fun moneySaved(): Double? {
        if (!capabilities.allowsMoneySaved) return null
        // Profiles without a life forecast count their extras only.
        if (!hasLifeForecast) return extrasSaved()
        // Otherwise a pack price is needed.
        val pricePerPack = settings.pricePerPack ?: return null
        return MoneySaved.saved(avoidedCigarettesSinceTracking(), pricePerPack, settings.cigarettesPerPack) +
            extrasSaved()
    }

    /**
     * Null before onboarding or for a profile without a life forecast.
     */
    fun forecast(): Forecast? {
        val current = profile ?: return null
        if (!current.hasLifeForecast) return null
        // A missing tracking start falls back to today.
        val start = trackingStartDay ?: todayKey()
        val today = todayKey()
        val netDelta = ledger.cigarettesSinceTrackingStarted(start, today, current.baselineCigarettesPerDay)
        // Age 40 with 0.5 smoke-free years gives a quit age of 39.5; it never drops below 0.
        val quitAge = max(0.0, current.currentAge - ledger.currentSmokeFreePeriodYears(today))
        return calculator.forecast(current, ledger.abstinenceYears, quitAge, netDelta)
    }

    /**
     * Zero before onboarding.
     */
    fun lifetimeGoalYears(): Double {
        val current = profile ?: return 0.0
        return calculator.lifetimeGoalYears(current)
    }

    /**
     * CSV built from the whole current ledger.
     */
    fun exportLedgerCsv(): String = LedgerCsv.generate(ledger)

    /**
     * The store's exportable text, or null.
     */
    fun exportBackupJson(): String? = store.exportableStateText()

    /**
     * Every mutation path ends here.
     */
    private fun persist() {
        // Re-checks graduation before saving, so the save sees the current ledger.
        refreshGraduation()
        // Normalised the same way as the sync snapshot, with an empty result stored as null.
        val resolvedProfileName = ProfileNameRules.normalized(ProfileName.get())
        store.save(
            PersistedState(
                profile = profile,
                ledger = ledger,
                settings = settings,
                trackingStartDay = trackingStartDay,
                quitPlan = quitPlan,
                reasonCaption = reasonCaption,
                profileName = resolvedProfileName.ifEmpty { null },
                profileNameUpdatedAt = ProfileName.updatedAt(),
            ),
        )
        // Mark the local state changed so the next sync pushes it.
        syncStore.noteLocalMutation()
        // Debounced, and skipped when sync is not allowed.
        scheduleSync()
    }

    /**
     * Savings for one extra habit, with the amount avoided.
     */
    data class ExtraMoney(
        val extra: ExtraHabit,
        val saved: Double,
        val avoided: Double,
    )

    /**
     * Figures for the mini window; freeHabit is set only when there is no life forecast.
     */
    class GlanceFigures(
        val recoveredYears: Double,
        val goalYears: Double,
        val freeHabit: String?,
        val todayCount: Double,
        val todayText: String,
    )
}
