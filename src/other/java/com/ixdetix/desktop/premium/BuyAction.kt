/*
 * Packs the purchase inputs (shared Compose state holders, the web store, account details and the
 * paid and sign-in callbacks) into one object that can be passed wherever a no-argument callback
 * is expected. Calling it forwards everything to buy. The MutableState holders are kept by
 * reference, so any change buy makes to them reaches the caller's state.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.MutableState
import com.ixdetix.license.PlanKind
import com.ixdetix.license.WebPrices
import com.ixdetix.license.WebStore
import kotlinx.coroutines.CoroutineScope

private class BuyAction(
    private val scope: CoroutineScope,
    private val prices: MutableState<WebPrices?>,
    private val isWorking: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val selected: MutableState<PlanKind?>,
    private val store: WebStore,
    private val email: String,
    private val isSignedIn: Boolean,
    private val onPaid: () -> Unit,
    private val onSignIn: () -> Unit,
    private val inCheckout: MutableState<Boolean>,
    private val browserCheckout: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each call reads the current contents of the MutableState holders, while email and
        // isSignedIn stay fixed at the values given at construction.
        buy(
            scope,
            prices,
            isWorking,
            notice,
            selected,
            store,
            email,
            isSignedIn,
            onPaid,
            onSignIn,
            inCheckout,
            browserCheckout,
        )
    }
}
