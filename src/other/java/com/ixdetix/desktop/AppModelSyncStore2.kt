/*
 * Wraps an AppModel as a (PersistedState, Boolean, PhotoUpdate) -> Unit function that forwards
 * each call to applyMergedState.
 */
package com.ixdetix.desktop

import com.ixdetix.persistence.PersistedState
import com.ixdetix.sync.PhotoUpdate

private class AppModelSyncStore2(private val receiver: AppModel) :
    Function3<PersistedState, Boolean, PhotoUpdate, Unit> {
    override fun invoke(p1: PersistedState, p2: Boolean, p3: PhotoUpdate) = receiver.applyMergedState(p1, p2, p3)
}
