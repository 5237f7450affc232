package com.ixdetix.desktop.update

/** How an update attempt stands, as shown to the user. */
sealed interface UpdateUiState {
    /** Nothing has been asked yet. */
    data object Idle : UpdateUiState

    /** An attempt is running. */
    data object Checking : UpdateUiState

    /**
     * Carries no data, like the other states except Ready, which alone holds a staged installer.
     */
    data object Quiet : UpdateUiState

    /** Asked, answered, nothing newer. */
    data object UpToDate : UpdateUiState

    /** Asked, and could not be answered. */
    data object CouldNotCheck : UpdateUiState

    /** A newer build is staged. */
    data class Ready(val ready: UpdateService.Outcome.Ready) : UpdateUiState
}
