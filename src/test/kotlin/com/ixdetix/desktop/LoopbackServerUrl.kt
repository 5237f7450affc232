package com.ixdetix.desktop

import java.net.ServerSocket
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener

/**
 * Before any test runs, points ServerUrl's override at a loopback port nothing listens on, so a
 * client with a fixed host (the web prices, for one) gets a refused connection, as offline,
 * instead of reaching a real server. A test that needs a server starts its own.
 */
class LoopbackServerUrl : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) {
        if (System.getProperty(ServerUrl.PROPERTY) != null) return
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(ServerUrl.PROPERTY, "http://127.0.0.1:$closedPort")
    }
}
