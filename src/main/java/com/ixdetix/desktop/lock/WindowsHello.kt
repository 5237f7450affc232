package com.ixdetix.desktop.lock

import com.ixdetix.desktop.DesktopOs
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Windows Hello checks for On-this-device lock, through a PowerShell bridge
 * to the Windows Runtime `UserConsentVerifier`.
 *
 * Calls block until the script finishes or times out, so callers run them off
 * the UI thread.
 */
object WindowsHello {

    fun isWindows(): Boolean = DesktopOs.isWindows
    /**
     * Outcome of a verification prompt, mapped from the script's exit code in
     * [verify].
     */
    enum class Result { Verified, Refused, Unavailable }

    /** True when Windows Hello reports itself available on this device. */
    fun isAvailable(): Boolean = availabilityExitCode() == 0

    /**
     * Raw probe exit code for diagnostics; null off Windows, on timeout, or
     * when PowerShell could not be run.
     */
    fun availabilityExitCode(): Int? {
        if (!isWindows()) return null
        return runScript(AVAILABILITY_SCRIPT, timeoutSeconds = 30)
    }

    /**
     * Prompts for Windows Hello and blocks until the prompt completes or the
     * 60-second timeout passes.
     */
    fun verify(): Result {
        if (!isWindows()) return Result.Unavailable
        return when (runScript(VERIFY_SCRIPT, timeoutSeconds = 60)) {
            0 -> Result.Verified
            1 -> Result.Refused
            else -> Result.Unavailable  // 2 = other outcome, 3 = script error, null = timeout or launch failure
        }
    }

    /**
     * Any exception, including a failed launch, yields null.
     */
    private fun runScript(script: String, timeoutSeconds: Long): Int? = runCatching {
        // PowerShell's -EncodedCommand wants a base64 of the script in UTF-16LE
        // bytes — Streams the script through the command line without quoting
        // concerns.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(StandardCharsets.UTF_16LE))
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val powershell = File(systemRoot, "System32\\WindowsPowerShell\\v1.0\\powershell.exe")
        // Falls back to a PATH lookup of powershell.exe when the System32 copy is not a file.
        val command = arrayOf(
            if (powershell.isFile) powershell.absolutePath else "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-EncodedCommand",
            encoded,
        )
        val processBuilder = ProcessBuilder(*command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        // Run without the inherited module path.
        processBuilder.environment().remove("PSModulePath")
        val process = processBuilder.start()
        // On timeout the process is killed and null is returned, which verify maps to Unavailable.
        // This bounds the otherwise unbounded wait inside the script.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        process.exitValue()
    }.getOrNull()

    /**
     * Prepends an `Await` helper that blocks on a WinRT async operation through
     * the one-parameter `AsTask` overload for `IAsyncOperation`1`, after loading
     * `System.Runtime.WindowsRuntime`.
     */
    private fun withAwaitHelper(body: String): String = buildString {
        append("Add-Type -AssemblyName System.Runtime.WindowsRuntime\n")
        append("\$asTaskGeneric = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {\n")
        append("    \$_.Name -eq 'AsTask' -and \$_.GetParameters().Count -eq 1 -and\n")
        append("    \$_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'\n")
        append("})[0]\n")
        append("function Await(\$op, \$resultType) {\n")
        // Invoked with a null target because AsTask is a static extension method.
        append("    \$task = \$asTaskGeneric.MakeGenericMethod(\$resultType).Invoke(\$null, @(\$op))\n")
        // Wait(-1) has no timeout of its own; the waitFor limit in runScript is the only bound on
        // a prompt.
        append("    \$task.Wait(-1) | Out-Null\n")
        append("    \$task.Result\n")
        append("}\n")
        append(body)
    }

    private val AVAILABILITY_SCRIPT = withAwaitHelper(
        """
        ${'$'}ErrorActionPreference = 'Stop'
        try {
            ${'$'}null = [Windows.Security.Credentials.UI.UserConsentVerifier, Windows.Security.Credentials.UI, ContentType=WindowsRuntime]
            ${'$'}op = [Windows.Security.Credentials.UI.UserConsentVerifier]::CheckAvailabilityAsync()
            ${'$'}result = Await ${'$'}op ([Windows.Security.Credentials.UI.UserConsentVerifierAvailability])
            if (${'$'}result -eq 'Available') { exit 0 } else { exit 2 }
        } catch { exit 3 }
        """.trimIndent(),
    )

    private val VERIFY_SCRIPT = withAwaitHelper(
        """
        ${'$'}ErrorActionPreference = 'Stop'
        try {
            ${'$'}null = [Windows.Security.Credentials.UI.UserConsentVerifier, Windows.Security.Credentials.UI, ContentType=WindowsRuntime]
            ${'$'}op = [Windows.Security.Credentials.UI.UserConsentVerifier]::RequestVerificationAsync('Unlock The Long View')
            ${'$'}result = Await ${'$'}op ([Windows.Security.Credentials.UI.UserConsentVerificationResult])
            switch ("${'$'}result") {
                'Verified'         { exit 0 }
                'Canceled'         { exit 1 }
                'RetriesExhausted' { exit 1 }
                default            { exit 2 }
            }
        } catch { exit 3 }
        """.trimIndent(),
    )
}
