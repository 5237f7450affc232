/*
 * Draws the account card and takes the user from an idle prompt, through a choice of passkey,
 * provider or email-code sign-in, to a linked state with device, passkey and account-deletion
 * controls. One remembered `step` value picks which branch renders. Each action sets `step` to
 * `Step.Busy`, then launches a suspend helper in the composition's coroutine scope and passes it
 * setter lambdas, so the helper moves `step` and the problem text forward. `providerJob` is shared
 * between the passkey and provider launches and the busy branch, which is what lets a browser
 * sign-in be cancelled. `looksLikeEmail` gates the email button, and `OFFLINE` and `UNAVAILABLE`
 * supply translated error strings to the rest of the package.
 */
package com.ixdetix.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SecondaryButton
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDeletionCopy
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.HttpAccountTransport
import com.ixdetix.license.AccountCodeOutcome
import com.ixdetix.license.AccountDeleteOutcome
import com.ixdetix.license.AccountPasskeysOutcome
import com.ixdetix.license.PasskeyRequestOutcome
import com.ixdetix.license.SignInProvider
import com.ixdetix.license.addPasskey
import com.ixdetix.license.addPasskeyRequest
import com.ixdetix.license.passkeys
import com.ixdetix.license.signInWithPasskey
import com.ixdetix.desktop.Stats
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Renders the whole card inside `LocalTapArea` set to "account", so every `tap` name below is
 * reported under that area. `isPremium` only changes the header and the idle and reminder wording;
 * `isEntitled` decides which `Step.Done` view appears. The default `client` is built in
 * `remember`, so one instance serves every recomposition. Sign-in results leave through
 * `onSignedIn`, and deletion results leave through `onDeleted`.
 */
@Composable
fun AccountSection(
    isPremium: Boolean,
    habit: Habit? = Habit.CIGARETTES,
    linkedEmail: String?,
    deviceFingerprint: () -> String,
    deviceLabel: String?,
    onSignedIn: (email: String, outcome: AccountSignInOutcome.SignedIn) -> Unit,
    onOpenDevices: () -> Unit = {},
    onOpenPasskeys: () -> Unit = {},
    isEntitled: Boolean = true,
    onSignOut: () -> Unit = {},
    currentSessionToken: suspend () -> String? = { null },
    onDeleted: () -> Unit = {},
    client: AccountClient = remember { AccountClient(HttpAccountTransport(), ServerUrl.current) },
): Unit = CompositionLocalProvider(LocalTapArea provides "account") {
    // Holds the raw field text; it is trimmed and lower-cased only when sent.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Chosen once, on first composition, because `remember` has no key. Later changes to
    // `linkedEmail` reach `step` only through the effect below.
    var step by remember { mutableStateOf<Step>(if (linkedEmail != null) Step.Done else Step.Idle) }
    var problem by remember { mutableStateOf<String?>(null) }
    // True while the deletion warning and its confirm button are shown instead of the plain
    // "Delete account" link.
    var confirmingDelete by remember { mutableStateOf(false) }
    // Kept apart from `problem` because it is drawn below every branch, not inside the email and
    // code branches.
    var deleteProblem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Kept as a `State` holder rather than a delegated property, so click lambdas read `.value`
    // when they run and the same holder can be handed to the sign-in helpers. A non-null value
    // turns the busy text into the browser message and adds a Cancel link.
    val providerJob = remember { mutableStateOf<Job?>(null) }

    // Restarts whenever `linkedEmail` changes and passes the current `step` plus a setter, so a
    // link that arrives or is removed after first composition can move the card.
    LaunchedEffect(linkedEmail) { syncLinkedEmail(linkedEmail, step) { step = it } }

    Card {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Premium users see a multi-device header; everyone else sees a plain sign-in header.
            SectionHeader(if (isPremium) t("Use on your other devices") else t("Sign in"))

            // Binding `step` to `current` lets the `Step.Code` branch smart-cast and read
            // `current.address`.
            when (val current = step) {
                Step.Done -> {
                    // A linked email without entitlement gets the signed-in view with a reminder
                    // and sign-out. Every other `Done` case gets the linked-purchase view.
                    if (!isEntitled && linkedEmail != null) {
                        Text(
                            t("Signed in as %1\$s.", linkedEmail),
                            color = Theme.textPrimary,
                            fontSize = 13.sp,
                        )
                        // A null `habit` is not `CIGARETTES`, so it falls into the short reminder.
                        Text(
                            when {
                                // Only the cigarette habit gets the detailed reminder.
                                habit != Habit.CIGARETTES -> t(
                                    "When you sign in, you get an email before your 3 days end.",
                                )
                                else -> t(
                                    "When you sign in, you get an email before your 3 days end, " +
                                        "with your reason, days without smoking, money kept and life won back.",
                                )
                            },
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                        TextLinkButton(t("Sign out"), onClick = onSignOut, tag = "sign_out")
                    } else {
                        // With no linked email, `Done` shows only "Done." and none of the links
                        // below.
                        Text(
                            linkedEmail?.let {
                                t(
                                    "Your purchase is linked to %1\$s. Sign in with this on your other devices.",
                                    it,
                                )
                            } ?: t("Done."),
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                        // Device, passkey and deletion controls exist only for a linked email.
                        if (linkedEmail != null) {
                            TextLinkButton(
                                t("Your devices"),
                                onClick = onOpenDevices,
                                tag = "devices",
                            )
                            TextLinkButton(
                                t("Passkeys"),
                                onClick = onOpenPasskeys,
                                tag = "passkeys",
                            )
                            if (confirmingDelete) {
                                // Explain what deletion removes, then ask for confirmation.
                                Text(
                                    AccountDeletionCopy.CONFIRMATION,
                                    color = Theme.textPrimary,
                                    fontSize = 13.sp,
                                )
                                // "Deleting…" is set before the launch, so progress shows at once
                                // through the `Problem` call at the foot of the card.
                                // `deleteAccount` gets setters to report its result, close the
                                // confirmation and change `step`.
                                PrimaryButton(
                                    t("Delete my account"),
                                    tag = "delete_account_confirm",
                                    onClick = {
                                        deleteProblem = t("Deleting…")
                                        scope.launch {
                                            deleteAccount(
                                                client = client,
                                                currentSessionToken = currentSessionToken,
                                                onDeleted = onDeleted,
                                                setProblem = { deleteProblem = it },
                                                setConfirmingDelete = { confirmingDelete = it },
                                                setStep = { step = it },
                                            )
                                        }
                                    },
                                )
                                // Closes the warning but leaves any `deleteProblem` text in place.
                                TextLinkButton(
                                    t("Keep my account"),
                                    onClick = { confirmingDelete = false },
                                    tag = "delete_account_keep",
                                )
                            } else {
                                // Opening the warning clears the message left by an earlier delete
                                // attempt.
                                TextLinkButton(
                                    t("Delete account"),
                                    onClick = {
                                        confirmingDelete = true
                                        deleteProblem = null
                                    },
                                    tag = "delete_account",
                                )
                            }
                        }
                    }
                }
                // Wording depends on `isPremium`: premium users are told about reuse on other
                // devices, others that a purchase made elsewhere turns on here after sign-in.
                Step.Idle -> {
                    Text(
                        if (isPremium) t(
                            "Add your email to back up your history and use your purchase on your other devices.",
                        ) else t(
                            "Add your email to back up your history. Purchased on another device? " +
                                "Your purchase switches on here once you sign in.",
                        ),
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                    TextLinkButton(
                        t("Add your email"),
                        onClick = { step = Step.Email },
                        tag = "add_email",
                    )
                }
                // Offers passkey first, then one button per provider, then an email field. All
                // three routes pass through `Step.Busy`.
                Step.Email -> {
                    // Passkey sign-in comes first, as the primary button.
                    PrimaryButton(
                        t("Sign in with a passkey"),
                        tag = "sign_in_passkey",
                        onClick = {
                            problem = null
                            step = Step.Busy
                            val job = scope.launch {
                                // The job returned by `launch` is stored in `providerJob` right
                                // after launch. The holder itself is also passed in, so the helper
                                // and the busy branch work on the same value.
                                signInWithPasskey(
                                    client = client,
                                    currentFingerprint = deviceFingerprint,
                                    label = deviceLabel,
                                    setStep = { step = it },
                                    setProblem = { problem = it },
                                    onSignedIn = onSignedIn,
                                    providerJob = providerJob,
                                )
                            }
                            providerJob.value = job
                        },
                    )
                    Text(t("or"), color = Theme.textSecondary, fontSize = 13.sp)
                    // One button per provider the desktop can sign in with.
                    for (provider in DesktopProviderSignIn.providers) {
                        // The tap name comes from the provider's `name` lower-cased, so a provider
                        // named `Foo` reports `sign_in_foo`.
                        SecondaryButton(
                            provider.title,
                            tag = "sign_in_${provider.name.lowercase()}",
                            onClick = {
                                problem = null
                                step = Step.Busy
                                val job = scope.launch {
                                    // Same flow as the passkey button; only `provider` differs.
                                    signInWithProviderAccount(
                                        provider = provider,
                                        client = client,
                                        currentFingerprint = deviceFingerprint,
                                        label = deviceLabel,
                                        setStep = { step = it },
                                        setProblem = { problem = it },
                                        onSignedIn = onSignedIn,
                                        providerJob = providerJob,
                                    )
                                }
                                providerJob.value = job
                            },
                        )
                    }
                    Text(t("or use your email"), color = Theme.textSecondary, fontSize = 13.sp)
                    // Any edit clears the last problem so an old error does not sit beside new
                    // input.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it; problem = null },
                        label = { Text(t("Email")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // Before an email is given, say what signing in earns them.
                    if (!isPremium) {
                        // Shown only to users who are not premium. The cigarette habit gets the
                        // detailed version, and any other habit, including null, gets the short
                        // one.
                        Text(
                            when {
                                habit == Habit.CIGARETTES -> t(
                                    "When you sign in, you get an email before your 3 days end, " +
                                        "with your reason, days without smoking, money kept and life won back.",
                                )
                                else -> t(
                                    "When you sign in, you get an email before your 3 days end.",
                                )
                            },
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    Problem(problem)
                    PrimaryButton(
                        t("Continue"),
                        enabled = looksLikeEmail(email),
                        tag = "email_continue",
                        onClick = {
                            // Send the address trimmed and lower-cased.
                            val sent = email.trim().lowercase()
                            step = Step.Busy
                            scope.launch {
                                // `setEmail` lets the helper rewrite the field, and `setStep` and
                                // `setProblem` carry it to the code step or back with an error.
                                sendEmailCode(
                                    email = sent,
                                    client = client,
                                    setEmail = { email = it },
                                    setStep = { step = it },
                                    setProblem = { problem = it },
                                )
                            }
                        },
                    )
                    TextLinkButton(
                        t("Cancel"),
                        onClick = { step = Step.Idle; problem = null },
                        tag = "email_cancel",
                    )
                }
                is Step.Code -> {
                    // The address shown is the one carried in `Step.Code`, not the live field
                    // text.
                    Text(
                        t("We sent a code to %1\$s. The code expires in 15 minutes.", current.address),
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                    // Pasting "12a 34-567" keeps only the digits "1234567", then `take(6)` leaves
                    // "123456".
                    OutlinedTextField(
                        value = code,
                        onValueChange = {
                            // Digits only, capped: the field is a six-digit code, nothing more.
                            code = it.filter { c -> c.isDigit() }.take(6)
                            problem = null
                        },
                        label = { Text(t("Code")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Problem(problem)
                    // Enabled only at exactly six digits, which the field's filter ensures can
                    // never be exceeded.
                    PrimaryButton(
                        t("Continue"),
                        enabled = code.length == 6,
                        tag = "code_continue",
                        onClick = {
                            val address = current.address
                            step = Step.Busy
                            scope.launch {
                                // `setCode` lets the helper clear or replace the entered code, for
                                // example after a rejected attempt.
                                verifyEmailCode(
                                    address = address,
                                    client = client,
                                    currentFingerprint = deviceFingerprint,
                                    label = deviceLabel,
                                    code = code,
                                    setCode = { code = it },
                                    setStep = { step = it },
                                    setProblem = { problem = it },
                                    onSignedIn = onSignedIn,
                                )
                            }
                        },
                    )
                    // Returns to the email step with the old address still in the field and the
                    // code wiped.
                    TextLinkButton(
                        t("Use a different email"),
                        onClick = { step = Step.Email; code = "" },
                        tag = "use_different_email",
                    )
                }
                // Email-code requests show "Working…" and cannot be cancelled, since they never
                // set `providerJob`.
                Step.Busy -> {
                    Text(
                        // A running provider job means sign-in continues in the browser.
                        if (providerJob.value != null) {
                            t("Finish signing in in your browser.")
                        } else {
                            t("Working…")
                        },
                        color = Theme.textSecondary,
                        fontSize = 13.sp,
                    )
                    // Cancel stops the passkey or provider coroutine, clears the holder so the
                    // busy text no longer points to the browser, and returns to the email step.
                    providerJob.value?.let { job ->
                        TextLinkButton(
                            t("Cancel"),
                            onClick = {
                                job.cancel()
                                providerJob.value = null
                                step = Step.Email
                            },
                            tag = "provider_cancel",
                        )
                    }
                }
            }

            // Placed outside the `when`, so a deletion message stays visible even after the helper
            // changes `step`.
            Problem(deleteProblem)
        }
    }
}

/**
 * Draws nothing for null, so callers pass their state straight through.
 */
@Composable
private fun Problem(message: String?) {
    if (message != null) {
        Text(
            message,
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
    }
}

private fun looksLikeEmail(value: String): Boolean {
    val text = value.trim().lowercase()
    if (text.length < 5 || text.length > 254 || ' ' in text) return false
    val parts = text.split("@")
    if (parts.size != 2 || parts[0].isEmpty()) return false
    return '.' in parts[1] && !parts[1].startsWith(".") && !parts[1].endsWith(".")
}

/**
 * A getter, so `t` runs on every read and the text follows the current language.
 */
internal val OFFLINE: String
    get() = t("Could not reach the internet. Everything is safe, and you can try again.")

/**
 * Also a getter, for the same reason: each read returns the current translation.
 */
internal val UNAVAILABLE: String
    get() = t("Something went wrong at our end. Try again in a moment.")

/**
 * A stored address means the account is already linked, so the card goes straight to its last
 * step; a link removed while the card is done sends it back to the start.
 */
internal fun syncLinkedEmail(linked: String?, step: Step, setStep: (Step) -> Unit) {
    // An empty string still counts as linked; only null leaves the step alone.
    if (linked != null) {
        setStep(Step.Done)
    } else if (step == Step.Done) {
        setStep(Step.Idle)
    }
}

/**
 * Deletes this account in-app. Without a session token it only shows the
 * sign-in-first notice instead of calling the server. Otherwise the outcome
 * is shown: deleted (clear the confirmation, drop the session, go back to the
 * idle step and say whether a subscription is still active) / needs sign-in /
 * refused / offline / unavailable.
 */
internal suspend fun deleteAccount(
    client: AccountClient,
    currentSessionToken: suspend () -> String?,
    onDeleted: () -> Unit,
    setProblem: (String?) -> Unit,
    setConfirmingDelete: (Boolean) -> Unit,
    setStep: (Step) -> Unit,
) {
    val token = currentSessionToken()
    // A missing token stops here without a server call; the confirmation flag and the step stay as
    // they are.
    if (token == null) {
        setProblem(AccountDeletionCopy.NO_SESSION)
        return
    }
    val outcome = withContext(Dispatchers.IO) { client.deleteAccount(token) }
    when (outcome) {
        is AccountDeleteOutcome.Deleted -> {
            setConfirmingDelete(false)
            // The session is dropped before the step goes back to Idle.
            onDeleted()
            setStep(Step.Idle)
            setProblem(
                if (outcome.subscriptionStillActive) {
                    AccountDeletionCopy.DELETED_STILL_SUBSCRIBED
                } else {
                    AccountDeletionCopy.DELETED
                },
            )
        }
        // A server-side missing session gets the same notice as a missing local token.
        AccountDeleteOutcome.NeedsSignIn ->
            setProblem(AccountDeletionCopy.NO_SESSION)
        is AccountDeleteOutcome.Refused ->
            setProblem(outcome.message)
        // These failures leave the confirmation open and the step unchanged, so the deletion can
        // be retried.
        AccountDeleteOutcome.Offline ->
            setProblem(OFFLINE)
        AccountDeleteOutcome.ServerUnavailable ->
            setProblem(UNAVAILABLE)
    }
}

/**
 * "Sign in with a passkey": run the passkey ceremony via [DesktopPasskeys], then sign the
 * device in with the resulting answer. Cancelling returns to the email form.
 */
internal suspend fun signInWithPasskey(
    client: AccountClient,
    currentFingerprint: () -> String,
    label: String?,
    setStep: (Step) -> Unit,
    setProblem: (String?) -> Unit,
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
    providerJob: MutableState<Job?>,
) {
    // A null assertion counts as cancellation, so problem is left unset and the job handle is
    // cleared before the early return.
    val assertion = DesktopPasskeys.signIn()
    if (assertion == null) {
        setStep(Step.Email)
        providerJob.value = null
        return
    }
    // The passkey outcome maps onto the same SignedIn / Refused / Offline / ServerUnavailable
    // cases as the provider and email-code flows.
    val outcome = withContext(Dispatchers.IO) {
        client.signInWithPasskey(assertion.first, assertion.second, currentFingerprint(), label)
    }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // A null email becomes an empty string, so onSignedIn never receives null.
            onSignedIn(outcome.email.orEmpty(), outcome)
            setStep(Step.Done)
        }
        is AccountSignInOutcome.Refused -> { setProblem(outcome.message); setStep(Step.Email) }
        AccountSignInOutcome.Offline -> { setProblem(OFFLINE); setStep(Step.Email) }
        AccountSignInOutcome.ServerUnavailable -> { setProblem(UNAVAILABLE); setStep(Step.Email) }
    }
    // Reached after every outcome branch, so a finished attempt leaves no job recorded.
    providerJob.value = null
}

/**
 * Sign in with a third-party [provider]: get a token via [DesktopProviderSignIn], then hand
 * it to [AccountClient.signInWithProvider] to sign the device in.
 */
internal suspend fun signInWithProviderAccount(
    provider: SignInProvider,
    client: AccountClient,
    currentFingerprint: () -> String,
    label: String?,
    setStep: (Step) -> Unit,
    setProblem: (String?) -> Unit,
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
    providerJob: MutableState<Job?>,
) {
    val providerToken = DesktopProviderSignIn.token(provider)
    if (providerToken == null) {
        setStep(Step.Email) // no token — back to the form, no error shown.
        providerJob.value = null
        return
    }
    val outcome = withContext(Dispatchers.IO) {
        // currentFingerprint() is evaluated here, inside the IO context, once per attempt.
        client.signInWithProvider(provider, providerToken, currentFingerprint(), label)
    }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // orEmpty turns a null email into an empty string, so the callback never gets null.
            onSignedIn(outcome.email.orEmpty(), outcome)
            setStep(Step.Done)
        }
        is AccountSignInOutcome.Refused -> { setProblem(outcome.message); setStep(Step.Email) }
        AccountSignInOutcome.Offline -> { setProblem(OFFLINE); setStep(Step.Email) }
        AccountSignInOutcome.ServerUnavailable -> { setProblem(UNAVAILABLE); setStep(Step.Email) }
    }
    // Runs after every outcome branch, so a completed exchange clears the running-job handle.
    providerJob.value = null
}

/** Request a one-time sign-in code for [email] and move to [Step.Code] or surface the problem. */
internal suspend fun sendEmailCode(
    email: String,
    client: AccountClient,
    setEmail: (String) -> Unit,
    setStep: (Step) -> Unit,
    setProblem: (String?) -> Unit,
) {
    // This is counted before the request, so failed attempts are tracked too.
    Stats.track("sign_in_started")
    when (withContext(Dispatchers.IO) { client.requestCode(email) }) {
        AccountCodeOutcome.Sent -> {
            // The address is stored only once a code is sent, and failures keep the previous
            // value.
            setEmail(email)
            setStep(Step.Code(email))
        }
        AccountCodeOutcome.Offline -> {
            setProblem(OFFLINE)
            setStep(Step.Email)
        }
        AccountCodeOutcome.ServerUnavailable -> {
            setProblem(UNAVAILABLE)
            setStep(Step.Email)
        }
    }
}

/**
 * Signs in with the entered code on the IO dispatcher. On success the outcome
 * goes to [onSignedIn] and the step lands on Done; otherwise the problem
 * message is shown and the step returns to the code entry. A refusal also clears
 * the entered code.
 */
internal suspend fun verifyEmailCode(
    address: String,
    client: AccountClient,
    currentFingerprint: () -> String,
    label: String?,
    code: String,
    setCode: (String) -> Unit,
    setStep: (Step) -> Unit,
    setProblem: (String?) -> Unit,
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
) {
    val current = Step.Code(address)
    // The sign-in call and the fingerprint call both run on the IO dispatcher.
    val outcome = withContext(Dispatchers.IO) {
        client.signIn(
            address,
            code,
            currentFingerprint(),
            label,
        )
    }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // The caller gets the outcome before the step turns Done.
            onSignedIn(address, outcome)
            setStep(Step.Done)
        }
        is AccountSignInOutcome.Refused -> {
            setProblem(outcome.message)
            // Only a refusal clears the code; offline and unavailable keep it so the same code can
            // be sent again.
            setCode("")
            setStep(current)
        }
        AccountSignInOutcome.Offline -> {
            setProblem(OFFLINE)
            setStep(current)
        }
        AccountSignInOutcome.ServerUnavailable -> {
            setProblem(UNAVAILABLE)
            setStep(current)
        }
    }
}

/**
 * Adds a passkey: asks the server for a challenge, has the browser create the credential, then
 * posts it. A cancelled ceremony answers with the list as it stands.
 */
internal suspend fun registerPasskey(
    client: AccountClient,
    sessionToken: String,
    deviceLabel: String?,
): AccountPasskeysOutcome {
    val asked = withContext(Dispatchers.IO) { client.addPasskeyRequest(sessionToken) }
    val request = when (asked) {
        is PasskeyRequestOutcome.Ready -> asked.request
        PasskeyRequestOutcome.NeedsSignIn -> return AccountPasskeysOutcome.NeedsSignIn
        PasskeyRequestOutcome.Offline -> return AccountPasskeysOutcome.Offline
        PasskeyRequestOutcome.ServerUnavailable -> return AccountPasskeysOutcome.ServerUnavailable
    }
    // Null means the browser ceremony was cancelled, so nothing is sent.
    val answer = DesktopPasskeys.create(request)
        ?: return withContext(Dispatchers.IO) { client.passkeys(sessionToken) }
    return withContext(Dispatchers.IO) { client.addPasskey(sessionToken, request, answer, deviceLabel) }
}

