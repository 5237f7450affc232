package com.ixdetix.desktop.update

import com.ixdetix.desktop.DesktopOs
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Replaces the AppImage the app was launched from with a downloaded one and
 * starts the new one once this process has exited.
 *
 * Downloads are checked against a fixed Ed25519 key before they replace
 * anything.
 */
object LinuxInstaller {

    /**
     * The public half of the update signing key: an Ed25519 key in X.509
     * encoding, base64.
     */
    const val PUBLIC_KEY = "MCowBQYDK2VwAyEATNMhDEHOQ2eIDdziB/RgQGXvRdWTE9IhSxuXmSiQM00="

    fun isLinux(): Boolean = DesktopOs.isLinux

    /**
     * The AppImage file this app runs from, as named by the APPIMAGE variable
     * the AppImage runtime sets, or null when not on Linux, when the variable
     * is missing or blank, or when it does not name a regular file.
     */
    fun getAppImage(): File? {
        // The variable is read before the OS check, but both paths lead to null off Linux.
        val path = System.getenv("APPIMAGE") ?: return null
        if (!isLinux() || path.isBlank()) return null
        val file = File(path)
        return file.takeIf { it.isFile }
    }

    /**
     * Checks the release's signature over [file] against [PUBLIC_KEY].
     *
     * Returns why the file was refused, or null when it may be installed.
     */
    fun verifyPublisher(file: File, release: Release): UpdateDownload.Refusal? {
        // Bad base64 is caught here and becomes null, so it is refused below as "no signature",
        // just like an empty one.
        val signature = runCatching {
            Base64.getDecoder().decode(release.signature.trim())
        }.getOrNull()
        if (signature == null || signature.isEmpty()) {
            return UpdateDownload.Refusal.NotOurs("the feed carries no signature")
        }
        return try {
            if (verify(file, signature, PUBLIC_KEY)) null
            else UpdateDownload.Refusal.NotOurs("signature does not match our key")
        } catch (e: Throwable) {
            // A malformed key or signature makes the check itself fail.
            UpdateDownload.Refusal.NotOurs("could not check the signature: ${e.message}")
        }
    }

    /**
     * Whether [signature] is a valid Ed25519 signature over the bytes of
     * [file], for the X.509-encoded, base64 public key [publicKeyBase64].
     */
    internal fun verify(file: File, signature: ByteArray, publicKeyBase64: String): Boolean {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))
        )
        return Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(file.readBytes())
            verify(signature)
        }
    }

    /**
     * Swaps [downloaded] in for the AppImage found by [getAppImage] and starts
     * a relaunch that waits for this process to exit. Returns whether the
     * relaunch was started.
     */
    fun run(downloaded: File): Boolean {
        val target = getAppImage() ?: return false

        try {
            // Stage the new file next to the old one, so the move below stays
            // on one filesystem and can be atomic.
            val staging = File(target.parentFile, ".${target.name}.update")
            Files.copy(
                downloaded.toPath(),
                staging.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            // Executable for all users, not only the owner. If this fails, the target is still
            // untouched, but the staging file is left behind.
            if (!staging.setExecutable(true, false)) {
                throw IllegalStateException("could not mark the new AppImage executable")
            }

            // If the filesystem cannot move atomically, this throws and the catch below returns
            // false with the old AppImage still in place.
            Files.move(
                staging.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
            // The download is removed only after a successful swap. A failed delete is ignored.
            downloaded.delete()

            val logFile = File(System.getProperty("java.io.tmpdir"), "the-long-view-update.log")

            // Waits until the process with pid $1 (this one) is gone, then
            // execs $0 (the new AppImage).
            val relaunch = "while kill -0 \"\$1\" 2>/dev/null; do sleep 0.2; done; exec \"\$0\""

            // setsid detaches the relaunch from this session when available.
            val launcher = mutableListOf<String>()
            // If neither setsid path is executable, the shell runs in this process's session.
            listOf("/usr/bin/setsid", "/bin/setsid").firstOrNull { File(it).canExecute() }
                ?.let(launcher::add)
            launcher += listOf(
                "/bin/sh", "-c", relaunch,
                target.absolutePath,
                ProcessHandle.current().pid().toString(),
            )

            // Only session variables survive. Input comes from /dev/null, and stdout and stderr
            // are appended to the log file.
            ProcessBuilder(launcher)
                .apply { environment().keys.retainAll(::isSessionVariable) }
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
                .redirectErrorStream(true)
                .start()
            // True means only that the relaunch shell started, not that the new AppImage ran.
            return true
        } catch (e: Throwable) {
            println("update: could not replace the AppImage: ${e.message}")
            return false
        }
    }

    /**
     * Whether an environment variable is passed on to the relaunched
     * AppImage: a fixed set of session variables, plus anything starting
     * with LC_, XDG_ or THE_LONG_VIEW_.
     */
    internal fun isSessionVariable(name: String): Boolean {
        if (name in setOf(
                "HOME", "USER", "LOGNAME", "PATH", "SHELL",
                "LANG", "LANGUAGE",
                "DISPLAY", "WAYLAND_DISPLAY", "XAUTHORITY",
                "DBUS_SESSION_BUS_ADDRESS", "DESKTOP_SESSION",
            )
        ) return true
        return listOf("LC_", "XDG_", "THE_LONG_VIEW_").any(name::startsWith)
    }
}
