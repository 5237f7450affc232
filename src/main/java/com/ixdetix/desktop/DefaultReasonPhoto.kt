/*
 * Loads the bundled reason photo bytes once, on first access, and caches the result.
 */
package com.ixdetix.desktop

/**
 * Default reason photo shipped with the app as the classpath resource
 * "default_reason_photo.jpg". [bytes] is null when the resource can't be read.
 */
object DefaultReasonPhoto {
    val bytes: ByteArray? by lazy {
        runCatching {
            // The !! turns a missing resource into an exception, which runCatching maps to null.
            Thread.currentThread().contextClassLoader.getResourceAsStream("default_reason_photo.jpg")!!
                .use { stream -> stream.readBytes() }
        }.getOrNull()
    }
}
