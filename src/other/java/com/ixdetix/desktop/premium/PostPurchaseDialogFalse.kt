/*
 * Returns the constant false; it takes no input and changes no state.
 */
package com.ixdetix.desktop.premium

private fun postPurchaseDialogFalse(): Boolean {
    return false
}
