/*
 * Key-value string store for the last reported counts and send time.
 */
package com.ixdetix.desktop

interface UsageStorage {
    fun get(key: String): String?
    fun put(key: String, value: String)
}
