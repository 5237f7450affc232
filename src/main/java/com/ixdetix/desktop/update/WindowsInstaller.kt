package com.ixdetix.desktop.update

import com.ixdetix.desktop.DesktopOs
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Installs a downloaded update on Windows.
 *
 * ## Establishing that it is genuine — Authenticode, checked against us
 *
 * A Windows update is accepted only when:
 *  - its Authenticode signature status is `Valid`, and
 *  - the signer *is us*, read out of the signature itself: the certificate subject's
 *    common name and company must both be our legal name.
 *
 * ## Running it, without arguments
 *
 * The installer is started with no arguments of our own, after waiting for our own
 * process to leave, because the installer must replace the files we are running.
 */
object WindowsInstaller {

    /** The common name and company of the certificate we sign with. */
    private const val OUR_COMPANY = "Example Publisher Inc"

    fun isWindows(): Boolean = DesktopOs.isWindows

    // ------------------------------------------------------------------
    // Verifying
    // ------------------------------------------------------------------

    fun verifyPublisher(installer: File): UpdateDownload.Refusal? {
        if (!isWindows()) return UpdateDownload.Refusal.NotOurs("not running on Windows")

        val path = installer.absolutePath
        val script = """
            ${'$'}ErrorActionPreference = 'Stop'
            ${'$'}ProgressPreference = 'SilentlyContinue'
            ${'$'}s = Get-AuthenticodeSignature -LiteralPath ${quote(path)}
            Write-Output ${'$'}s.Status
            Write-Output ${'$'}s.SignerCertificate.Subject
        """.trimIndent()

        val out = try {
            runPowerShell(script)
        } catch (failure: Throwable) {
            // Failing to run the check is a refusal, never an acceptance.
            return UpdateDownload.Refusal.NotOurs("could not ask Windows about the signature: ${failure.message}")
        }

        // Blank lines are dropped, so the status is the first non-empty line and the subject the
        // second.
        val lines = out.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // A missing line becomes "", which never equals "Valid" and yields no CN, so short output
        // is always refused.
        val status = lines.getOrNull(0).orEmpty()
        val subject = lines.getOrNull(1).orEmpty()

        // Any status but Valid, such as NotSigned or HashMismatch, is refused.
        if (!status.equals("Valid", ignoreCase = true)) {
            return UpdateDownload.Refusal.NotOurs("signature status was $status")
        }
        if (!isOurSigner(subject)) {
            return UpdateDownload.Refusal.NotOurs("signed by somebody else: $subject")
        }
        return null
    }

    /**
     * A certificate subject is a distinguished name: `Key=value` pairs separated by
     * commas, and a value may itself be quoted. Read the ones that matter.
     *
     * A subject carrying `CN=` or `O=` more than once is not accepted — refusing it is
     * safer than picking either.
     */
    internal fun isOurSigner(subject: String): Boolean {
        val fields = distinguishedName(subject)
        val commonName = fields.singleValue("CN")
        val companyName = fields.singleValue("O")
        // Exact, case-sensitive match on both fields after trimming.
        return commonName == OUR_COMPANY && companyName == OUR_COMPANY
    }

    /** Distinguished-name parsing, honouring quoted values. */
    private fun distinguishedName(subject: String): List<Pair<String, String>> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        for (ch in subject) {
            when {
                // Quote characters only switch comma handling and are dropped, so `O="Example
                // Publisher Inc"` yields the value Example Publisher Inc, and a comma inside
                // quotes stays part of the value.
                ch == '"' -> quoted = !quoted
                ch == ',' && !quoted -> {
                    fields += current.toString()
                    current.clear()
                }
                else -> current.append(ch)
            }
        }
        fields += current.toString()

        return fields.mapNotNull { field ->
            val equals = field.indexOf('=')
            // A field with no '=' or starting with '=' is ignored.
            if (equals <= 0) return@mapNotNull null
            // Keys are upper-cased so `cn=` counts as `CN=`; values keep their case.
            val key = field.substring(0, equals).trim().uppercase()
            val value = field.substring(equals + 1).trim()
            key to value
        }
    }

    // ------------------------------------------------------------------
    // Running
    // ------------------------------------------------------------------

    fun run(installer: File): Boolean {
        if (!isWindows()) return false
        return try {
            startDetached(updateScript(installer, currentExecutable(), ProcessHandle.current().pid()))
            true
        } catch (failure: Throwable) {
            // Any failure to launch the script is reported as false.
            false
        }
    }

    /**
     * Wait for this process to be gone, then install, then relaunch.
     *
     * The installer cannot replace a running file, and a relaunch must not race the
     * install — so both wait for `$pid`. `/passive` shows an install progress window but
     * asks no questions, which is what an unattended in-app update needs.
     */
    internal fun updateScript(installer: File, app: File?, waitForPid: Long): String = buildString {
        appendLine("\$ProgressPreference = 'SilentlyContinue'")
        // After 60 seconds, or if the process is already gone, the script goes on to install
        // regardless, since errors here are silenced.
        appendLine("Wait-Process -Id $waitForPid -Timeout 60 -ErrorAction SilentlyContinue")
        // -Wait holds the relaunch until the installer has exited.
        appendLine("Start-Process -FilePath ${quote(installer.absolutePath)} -ArgumentList '/passive','/norestart' -Wait")
        // With no launcher found there is nothing to relaunch, so the install runs alone.
        if (app != null) {
            appendLine("Start-Process -FilePath ${quote(app.absolutePath)}")
        }
    }

    private fun currentExecutable(): File? {
        val exe = ProcessHandle.current().info().command().orElse(null)
            ?.let { File(it) }
            ?.takeIf { it.isFile && it.name.endsWith(".exe", ignoreCase = true) }
        // The jpackage launcher, not the JVM: when running from source there is no `.exe`,
        // and `java.exe` is not something to relaunch after an update.
        return exe?.takeIf {
            !it.name.equals("java.exe", ignoreCase = true) && !it.name.equals("javaw.exe", ignoreCase = true)
        }
    }

    /** Start the script in a hidden PowerShell window, discarding everything it writes. */
    internal fun startDetached(script: String): Process =
        powerShell(script, "-WindowStyle", "Hidden")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()

    // ------------------------------------------------------------------
    // PowerShell
    // ------------------------------------------------------------------

    private fun powerShell(script: String, vararg options: String): ProcessBuilder {
        // -EncodedCommand takes Base64 of the script's UTF-16LE bytes, so the script never has to
        // survive command-line quoting.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val root = System.getenv("SystemRoot") ?: "C:\\Windows"
        val native = File(root, "System32\\WindowsPowerShell\\v1.0\\powershell.exe")
        // Fall back to whatever `powershell.exe` is on the path.
        val executable = if (native.isFile) native.absolutePath else "powershell.exe"

        return ProcessBuilder(
            executable,
            "-NoProfile",
            "-NonInteractive",
            *options,
            "-EncodedCommand",
            encoded,
        ).also {
            // Do not hand the inherited module path on to PowerShell.
            it.environment().remove("PSModulePath")
        }
    }

    /**
     * Run a script that is meant to finish, and report what it said.
     *
     * Used only where the answer is expected — the Authenticode check. Throws when the
     * script does not finish within 30 seconds or exits with a non-zero code.
     */
    private fun runPowerShell(script: String): String {
        val process = powerShell(script).start()
        val diagnostics = StringBuilder()
        // Stderr is read on its own thread so a full stderr pipe cannot stall PowerShell while
        // stdout is being read.
        val drain = Thread {
            diagnostics.append(process.errorStream.bufferedReader().readText())
        }.apply { start() }
        val output = StringBuilder()
        val reader = Thread {
            output.append(process.inputStream.bufferedReader().readText())
        }.apply { start() }

        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            // The process is killed before throwing so it does not linger.
            process.destroyForcibly()
            error("PowerShell did not finish within 30 seconds")
        }
        // The wait for each reading thread is capped at 5 seconds.
        reader.join(5_000)
        drain.join(5_000)
        val out = output.toString()
        if (process.exitValue() != 0) {
            // Output and diagnostics are joined and cut to 1,200 characters for the message.
            error("PowerShell exited ${process.exitValue()}: ${(out + diagnostics).trim().take(1_200)}")
        }
        return out
    }

    /**
     * A PowerShell single-quoted literal. PowerShell treats the typographic single quotes
     * as quotes too, so each of them is doubled as well.
     */
    private fun quote(path: String): String =
        "'" + path.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value } + "'"

    /**
     * Null both when the key is absent and when it repeats, so either case fails the match.
     */
    private fun List<Pair<String, String>>.singleValue(key: String): String? =
        filter { it.first == key }.map { it.second }.singleOrNull()
}
