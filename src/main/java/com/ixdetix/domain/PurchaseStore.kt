/*
 * Stores a purchase can come through, each carrying a lowercase raw string.
 */
package com.ixdetix.domain

/**
 * The store a purchase was made through.
 */
enum class PurchaseStore(val raw: String) {
    APP_STORE("app_store"),
    GOOGLE_PLAY("google_play"),
    MICROSOFT_STORE("microsoft_store"),
    STRIPE("stripe"),
}
