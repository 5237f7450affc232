/*
 * Declares the string key/value store that persists the terms record.
 */
package com.ixdetix.desktop

/**
 * Tiny key/value persistence behind the terms-acceptance record.
 */
interface TermsStorage {
    fun get(key: String): String?
    fun put(key: String, value: String)
}
