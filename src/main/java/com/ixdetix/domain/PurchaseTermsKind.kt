/*
 * Distinguishes purchase from upgrade terms, each carrying a raw string.
 */
package com.ixdetix.domain

enum class PurchaseTermsKind(val raw: String) {
    PURCHASE("purchase"),
    UPGRADE("upgrade"),
}
