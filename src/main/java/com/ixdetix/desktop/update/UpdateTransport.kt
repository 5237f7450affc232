package com.ixdetix.desktop.update

import java.io.File

/** How the service reaches the network. */
interface UpdateTransport {
    /** The feed body, or null when it could not be read. */
    fun fetchFeed(url: String): String?

    /** Downloads [url] into [destination]; null when nothing arrived. */
    fun download(url: String, destination: File): Long?
}
