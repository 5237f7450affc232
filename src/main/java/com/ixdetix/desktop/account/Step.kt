package com.ixdetix.desktop.account

/** Steps of the account flow: idle, entering an email, entering the code for an address, busy, or done. */
internal sealed interface Step {
    /**
     * Only Code carries data; the other steps are singletons.
     */
    data object Idle : Step
    data object Email : Step
    data class Code(val address: String) : Step
    data object Busy : Step
    data object Done : Step
}
